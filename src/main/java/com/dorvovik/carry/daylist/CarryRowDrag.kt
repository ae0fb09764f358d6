/*
 * Tracks one dragged row: its finger position and top, its scroll and clamp bookkeeping, and a
 * short history of finger samples. move appends each sample and trims the history to the last 100
 * ms. velocity reads that history as the displacement between the oldest sample inside the window
 * and the newest, divided by the time between them.
 */
package com.dorvovik.carry.daylist

// State of a row being dragged, plus recent finger samples used to work out the release velocity.
public class CarryRowDrag(
    id: String,
    public val anchor: Int,
    public val pinned: Boolean,
    public val pinnedCount: Int,
    public val incompleteCount: Int,
    public val itemCount: Int,
    public val fixedSlot: Int,
    public val order: List<String>,
    public val grab: Float,
    fingerY: Float,
    top: Float,
    nowNanos: Long
) {
    public val id: String = id
    public var fingerY: Float = fingerY
        private set
    public var top: Float = top

    public var scrollOwed: Float = 0f
    public var clamped: Boolean = false
    public var setback: CarryAutoScrollSetback? = null
    public var frameTime: Long = nowNanos

    private val times: ArrayList<Long> = arrayListOf(nowNanos)
    private val places: ArrayList<Float> = arrayListOf(fingerY)

    // Samples older than the window are dropped, but at least two are always kept.
    public fun move(y: Float, nowNanos: Long) {
        fingerY = y
        times += nowNanos
        places += y
        val floor = nowNanos - WINDOW_NANOS
        // Samples are removed from both lists together, so times and places stay aligned by index.
        // The size check leaves velocity a span to measure even after a long pause.
        while (times.size > 2 && times[0] < floor) {
            times.removeAt(0)
            places.removeAt(0)
        }
    }

    // Finger speed per second over the recent window; 0 once the finger has been silent longer than the window.
    public fun velocity(nowNanos: Long): Float {
        val last = times.size - 1
        if (nowNanos - times[last] >= WINDOW_NANOS) return 0f
        val start = times.indexOfFirst { times[last] - it <= WINDOW_NANOS }
        if (start < 0) return 0f
        val span = (times[last] - times[start]) / 1_000_000_000f
        // Example: samples at 0 and 50 ms with y going from 100 to 130 give a span of 0.05 s and
        // 600 per second. Spans of 4 ms or less return 0 rather than dividing by a tiny interval.
        return if (span <= 0.004f) 0f else (places[last] - places[start]) / span
    }

    private companion object {
        val WINDOW_NANOS: Long = 100_000_000L
    }
}
