/*
 * Orders map entries whose values are CarryDayListContentView.PendingTick, smaller seq first; an
 * entry holding any other value type fails the cast with a ClassCastException.
 */
package com.dorvovik.carry.daylist

import kotlin.comparisons.compareValues

/** Orders pending-tick map entries by their seq. */
@Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
class CarryDayListContentViewProbeSeqOrder<T> : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
        return compareValues(
            (a.value as CarryDayListContentView.PendingTick).seq,
            (b.value as CarryDayListContentView.PendingTick).seq,
        )
    }
}
