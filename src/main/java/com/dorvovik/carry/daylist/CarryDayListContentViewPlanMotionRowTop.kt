/*
 * Bound function object for CarryDayListContentView.rowTop: invoke casts the receiver to the view,
 * passes the Int argument to rowTop and returns its Int result.
 */
package com.dorvovik.carry.daylist

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
internal class CarryDayListContentViewPlanMotionRowTop(receiver: Any) :
    FunctionReferenceImpl(1, receiver, CarryDayListContentView::class.java, "rowTop", "rowTop(I)I", 0),
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = (receiver as CarryDayListContentView).rowTop(p1)
}
