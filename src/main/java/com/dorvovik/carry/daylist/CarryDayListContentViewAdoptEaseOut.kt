/*
 * Bound function object for CarryMotion.easeOut: invoke casts the stored receiver to CarryMotion
 * and returns easeOut of the Float argument.
 */
package com.dorvovik.carry.daylist

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
internal class CarryDayListContentViewAdoptEaseOut(receiver: Any) :
    FunctionReferenceImpl(1, receiver, CarryMotion::class.java, "easeOut", "easeOut(F)F", 0),
    Function1<Float, Any?> {
    override fun invoke(p1: Float): Any? = (receiver as CarryMotion).easeOut(p1)
}
