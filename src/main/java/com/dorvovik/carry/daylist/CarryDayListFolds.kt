/*
 * Holds the two list folds for the day list. `drawnOrder` puts pinned rows back beside the anchors
 * they followed before, and `shifts` turns per-row closing amounts into pixel offsets.
 */
package com.dorvovik.carry.daylist

/**
 * Order folds for the day list. Pure and dependency-free, so each fold is probed in
 * isolation.
 */
object CarryDayListFolds {

    /**
     * The drawn order. Unpinned rows keep the [model] order; each pinned row from [previous]
     * follows the nearest anchor that preceded it there, or leads when there is none.
     */
    fun drawnOrder(previous: List<String>, model: List<String>, pinned: Set<String>, anchors: Set<String>): List<String> {
        // With no pins, the model list itself is returned.
        if (pinned.isEmpty()) return model
        val pinsBy = HashMap<String, ArrayList<String>>()
        // For example, previous [p,a,q] with pinned {p,q} and anchors {a}, and model [b,a], gives
        // [p,b,a,q]. A pinned id present only in the model is skipped and never output.
        var anchor = ""
        for (id in previous) {
            if (id in pinned) {
                pinsBy.getOrPut(anchor) { ArrayList() }.add(id)
                continue
            }
            if (id in anchors) anchor = id
        }
        val out = ArrayList<String>(model.size + pinned.size)
        pinsBy[""]?.let { out.addAll(it) }
        for (id in model) {
            if (id in pinned) continue
            out.add(id)
            pinsBy[id]?.let { out.addAll(it) }
        }
        return out
    }

    /**
     * Per-index vertical shifts. A non-negative [closed]`[i]` marks row `i` as closing by that
     * many rows; every row after shifts up by the closed total so far, except closing rows
     * flagged in [inPlace].
     *
     * `result.size == closed.size + 1`; the last slot holds the total shift.
     */
    fun shifts(closed: FloatArray, inPlace: BooleanArray, rowHeight: Float): FloatArray {
        val result = FloatArray(closed.size + 1)
        var closedAbove = 0f
        for (i in closed.indices) {
            val isClosed = closed[i] >= 0f
            // For example, closed [-1,1,-1] with no in-place rows and rowHeight 50 gives
            // [0,0,-50,-50].
            if (closedAbove != 0f && (!isClosed || !inPlace[i])) result[i] = -closedAbove * rowHeight
            if (isClosed) closedAbove += closed[i]
        }
        result[closed.size] = -closedAbove * rowHeight
        return result
    }
}
