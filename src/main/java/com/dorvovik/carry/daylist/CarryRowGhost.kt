/*
 * Keeps a removed row's view while its fade runs from [from] to 0 over 150 ms.
 */
package com.dorvovik.carry.daylist

// A row view no longer in the list, kept while it fades out.
public class CarryRowGhost(
    public val view: CarryDayRowView,
    from: Float,
    nowNanos: Long
) {
    public val fade: CarryTimedValue = CarryTimedValue.from(from, 0f, CarryDayRowGeometry.LEAVE_FADE_MS, nowNanos)
}
