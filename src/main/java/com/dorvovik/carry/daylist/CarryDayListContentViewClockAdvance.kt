/*
 * Bound function object for CarryDayListContentView.advance: invoke casts the receiver to the view
 * and forwards each Long frame time, so it can serve as CarryDayListClock's onFrame.
 */
package com.dorvovik.carry.daylist

import kotlin.jvm.internal.FunctionReferenceImpl

/** Forwards each frame time to the view's advance. */
@Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
internal class CarryDayListContentViewClockAdvance(receiver: Any) :
    FunctionReferenceImpl(1, receiver, CarryDayListContentView::class.java, "advance", "advance(J)V", 0),
    Function1<Long, Any?> {
    override fun invoke(p1: Long): Any? = (receiver as CarryDayListContentView).advance(p1)
}
