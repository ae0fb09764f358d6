/*
 * Computes pure drag geometry for a lifted row. The helpers clamp the row to the visible band,
 * choose its drop slot within its section, and decide whether and how hard to auto-scroll. A
 * separate helper merges the order held during the drag with model updates. The result of
 * `autoScrollSetback` is meant to be fed back as `held` on the next call and passed as `setback`
 * to `autoScrollIntent`.
 */
package com.dorvovik.carry.daylist

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry and slot policy for dragging a row. The caller keeps its own transient state
 * (insertion index, auto-scroll setback, …); these functions are pure.
 */
object CarryDayListDrag {
    val spring = CarrySpring(0.5, 200.0, 20.0)

    /**
     * Clamp a row pinned to the finger to the visible band: never above [bandTop] and never
     * below the viewport bottom (less [bottomInset]) minus one row. A short list degenerates to
     * top-against-top.
     */
    fun liftedRowTop(
        top: Float,
        rowHeight: Float,
        bandTop: Float,
        viewport: Float,
        bottomInset: Float,
    ): Float {
        // `band` is the lowest allowed top. Taking the max with bandTop keeps it at or below
        // bandTop's limit on a short viewport. For example, with bandTop 100, viewport 800, inset
        // 50 and row 60, band is 690, so top 720 becomes 690 and top 40 becomes 100.
        val band = max(bandTop, viewport - bottomInset - rowHeight)
        return min(max(top, bandTop), band)
    }

    /**
     * Slot the dragged row would land in for [visualY]. A pinned row stays within the first
     * [pinnedCount] slots, a row anchored before [incompleteCount] within
     * [pinnedCount, incompleteCount), any other row within [incompleteCount, itemCount).
     * A non-negative [fixedSlot] cannot be reached or crossed from the anchor's side.
     */
    fun dragTargetSlot(
        visualY: Float,
        rowHeight: Float,
        anchor: Int,
        pinned: Boolean,
        pinnedCount: Int,
        incompleteCount: Int,
        itemCount: Int,
        fixedSlot: Int = -1,
    ): Int {
        var minSlot: Int
        var maxSlot: Int
        // Each row is limited to its own section: pinned, incomplete, or the rest. Empty counts
        // fall back to a single slot, so a pinned row with pinnedCount 0 still resolves to slot 0.
        if (pinned) {
            minSlot = 0
            maxSlot = if (pinnedCount > 0) pinnedCount - 1 else 0
        } else if (anchor < incompleteCount) {
            minSlot = pinnedCount
            maxSlot = if (incompleteCount > 0) incompleteCount - 1 else pinnedCount
        } else {
            minSlot = incompleteCount
            maxSlot = if (itemCount > 0) itemCount - 1 else incompleteCount
        }
        // Fence: the fixed slot can't be reached or crossed from the anchor's side.
        // For example, with fixedSlot 5, anchor 2 caps the range at 4 and anchor 7 floors it at 6.
        // If the fence lifts minSlot above maxSlot, the final clamp returns maxSlot.
        if (fixedSlot >= 0) {
            if (anchor < fixedSlot) maxSlot = min(maxSlot, fixedSlot - 1)
            else minSlot = max(minSlot, fixedSlot + 1)
        }
        // This rounds to the nearest slot. For example, visualY 130 with rowHeight 60 gives 2.17 +
        // 0.5, which floors to 2.
        val proposed = floor(visualY / rowHeight + 0.5f).toInt()
        return min(max(proposed, minSlot), maxSlot)
    }

    /**
     * Extra margin past the auto-scroll edges. Without a [held] setback it is the row's current
     * reach past each edge; otherwise each held side is kept until the row no longer reaches it.
     */
    fun autoScrollSetback(
        rowTop: Float,
        rowHeight: Float,
        scrollY: Float,
        viewport: Float,
        bottomInset: Float,
        push: Float,
        held: CarryAutoScrollSetback?,
    ): CarryAutoScrollSetback {
        // The auto-scroll zone is 1.5 rows deep at each edge. `up` is positive when the row's top
        // is inside the top zone, and `down` is positive when its bottom is inside the bottom
        // zone.
        val boundary = CarryDayRowGeometry.AUTO_SCROLL_ZONE_ROWS * rowHeight
        val up = (scrollY + boundary) - rowTop
        val down = (rowTop + rowHeight) - ((scrollY + viewport - bottomInset) - boundary)
        // For example, with rowHeight 40 the boundary is 60. With scrollY 0, rowTop 30 and push
        // 10, `up` is 30, so the setback is 40.
        if (held == null) return CarryAutoScrollSetback(max(0f, up + push), max(0f, down + push))
        // A held side is never recomputed. It keeps its value until the row's reach plus push
        // drops to zero or below, and then it resets to 0.
        return CarryAutoScrollSetback(
            if (up + push <= 0f) 0f else held.up,
            if (down + push <= 0f) 0f else held.down,
        )
    }

    /** Autoscroll intent + overshoot for the current dragged-row geometry, scroll offset and carried setback. */
    fun autoScrollIntent(
        rowTop: Float,
        rowHeight: Float,
        scrollY: Float,
        viewport: Float,
        bottomInset: Float,
        maxScroll: Float,
        setback: CarryAutoScrollSetback = CarryAutoScrollSetback(),
    ): CarryAutoScrollIntent {
        val boundary = CarryDayRowGeometry.AUTO_SCROLL_ZONE_ROWS * rowHeight
        // Subtracting the setback moves the trigger further out. With the setback from the example
        // above, the top threshold becomes rowTop - push at lift, so the row must travel push
        // further before scrolling starts.
        val topThreshold = (scrollY + boundary) - setback.up
        val bottomThreshold = (scrollY + viewport - bottomInset - boundary) + setback.down
        val rowBottom = rowTop + rowHeight
        // The top is checked first and wins. The scrollY and maxScroll guards stop the intent from
        // asking to scroll past either end.
        if (rowTop <= topThreshold && scrollY > 0f) {
            val overshoot = min(1f, (topThreshold - rowTop) / boundary)
            // Overshoot is capped at 1 and rounded to tenths. For example, 0.34 gives floor(3.9) =
            // 3, which is 0.3. Direction -1 scrolls up and 1 scrolls down.
            return CarryAutoScrollIntent(-1, kotlin.math.floor((overshoot * 10f + 0.5f).toDouble()).toFloat() / 10f)
        }
        if (rowBottom >= bottomThreshold && maxScroll > 0f && scrollY < maxScroll) {
            val overshoot = min(1f, (rowBottom - bottomThreshold) / boundary)
            return CarryAutoScrollIntent(1, kotlin.math.floor((overshoot * 10f + 0.5f).toDouble()).toFloat() / 10f)
        }
        return CarryAutoScrollIntent(0, 0f)
    }

    /**
     * The order to hold while dragging: [drawn] ids still in [model] keep their drawn order; ids
     * only in [model] follow the nearest preceding kept id in model order, or lead when none
     * precedes them.
     */
    fun heldOrder(drawn: List<String>, model: List<String>): List<String> {
        val modelSet = HashSet(model)
        val live = ArrayList<String>(drawn.size).apply { drawn.forEach { if (it in modelSet) add(it) } }
        // When no model id is missing from `drawn`, the drawn order is kept as is.
        if (live.size == model.size) return live
        val liveSet = HashSet(live)
        val appended = HashMap<String, ArrayList<String>>()
        // The initial anchor value keys the ids seen before any kept id, and that group is emitted
        // first. For example, drawn [b,a] with model [a,x,b,y] gives [b,y,a,x].
        var anchor = ""
        for (id in model) {
            if (id in liveSet) anchor = id else appended.getOrPut(anchor) { ArrayList() }.add(id)
        }
        val out = ArrayList<String>(model.size)
        appended[""]?.let { out.addAll(it) }
        for (id in live) {
            out.add(id)
            appended[id]?.let { out.addAll(it) }
        }
        return out
    }
}
