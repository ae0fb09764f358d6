/*
 * Bound function object for CarryMotion.easeIn: invoke casts the stored receiver to CarryMotion
 * and returns easeIn of the Float argument.
 */
package com.dorvovik.carry.daylist

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
internal class CarryDayListContentViewTouchDownEaseIn(receiver: Any) :
    FunctionReferenceImpl(1, receiver, CarryMotion::class.java, "easeIn", "easeIn(F)F", 0),
    Function1<Float, Any?> {
    override fun invoke(p1: Float): Any? = (receiver as CarryMotion).easeIn(p1)
}
