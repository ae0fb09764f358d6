/*
 * Compares two orders of row ids and reports which rows left, which arrived and which must visibly
 * move, plus the scroll shift that keeps the visible content steady. `changes` first sorts old ids
 * into retained and leaving and finds new ids that were absent before. It then runs a
 * patience-sort search over the retained rows' new positions and marks the rows on the longest
 * increasing chain as yielders. Suspects are placed against those yielders afterwards.
 * `scrollShift` consumes the resulting movers set, so the same `newIndex` map should feed both
 * calls.
 */
package com.dorvovik.carry.daylist

/**
 * Order diff for the day list. Given the old and new orders of ids, `changes` keeps the longest
 * subset of retained rows whose relative order is unchanged (patience-sort / LIS) as *yielders*;
 * every other retained row is a *mover*. `leaving` are indices in the old order of ids missing
 * from the new one; `entering` are new ids not in the old order.
 * Pure and dependency-free, so it is directly unit-testable.
 */
object CarryDayListDiff {

    /**
     * A plain class rather than a data class, so two results compare by reference.
     */
    class Changes(
        /** Identities now present but not in the previous functional order. */
        val entering: Set<String>,
        /** Indices into the PREVIOUS list of identities vanished from the new order. */
        val leaving: List<Int>,
        /**
         * Identities with a forced reorder move: retained rows outside the minimal yielder set.
         * An empty set means every retained row held its place.
         */
        val movers: Set<String>,
    )

    /** True when both lists hold rows with the same ids in the same order. */
    fun sameOrder(old: List<CarryDayRowModel>, new: List<CarryDayRowModel>): Boolean {
        /**
         * Checking the sizes first lets the loop index `new` with `old`'s indices without going
         * out of range.
         */
        if (old.size != new.size) return false
        for (i in old.indices) {
            if (old[i].id != new[i].id) return false
        }
        return true
    }

    /**
     * Derive entering, leaving and moving identities. `suspects` are left out of the order search
     * and only count as unmoved when their new position falls between their neighbouring yielders.
     */
    fun changes(
        old: List<String>,
        new: List<String>,
        newIndex: Map<String, Int>,
        suspects: Set<String> = emptySet(),
    ): Changes {
        val entering = HashSet<String>()
        val leaving = ArrayList<Int>()
        val movers = HashSet<String>()

        // These two lists run in parallel, both in old order: entry i of each describes the i-th
        // retained row, and the search below reads only `keepNewIdx`.
        val keptIds = ArrayList<String>(old.size)
        val keepNewIdx = ArrayList<Int>(old.size)
        // Every old id, for the entering filter.
        val oldIds = HashSet<String>(old.size * 2)
        old.forEachIndexed { i, id ->
            oldIds.add(id)
            // Presence in the new order is decided by `newIndex`, not by scanning `new`, so
            // `newIndex` must cover exactly the ids in `new`.
            val n = newIndex[id]
            if (n != null) {
                keptIds.add(id)
                keepNewIdx.add(n)
            } else {
                leaving.add(i)
            }
        }
        for (id in new) if (oldIds.contains(id).not()) entering.add(id)

        val m = keptIds.size
        // mates[k] = index of the smallest tail of an increasing run of length k + 1;
        // prev[i] = the element before i in its run.
        val mates = ArrayList<Int>()
        val prev = IntArray(m) { -1 }
        // Worked example: with kept new positions [2,0,1,3], mates goes [0], then [1], then [1,2],
        // then [1,2,3], with prev[2]=1 and prev[3]=2. Walking back from 3 gives yielders 3, 2 and
        // 1, so row 0 is the only mover.
        for (i in 0 until m) {
            // Suspects are left out of the search; they are placed afterwards against the yielders around them.
            if (suspects.isNotEmpty() && keptIds[i] in suspects) continue
            val v = keepNewIdx[i]
            var lo = 0
            var hi = mates.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                // The strict comparison makes this a lower-bound search, so an equal new position
                // replaces a tail instead of extending a run.
                if (keepNewIdx[mates[mid]] < v) lo = mid + 1 else hi = mid
            }
            if (lo > 0) prev[i] = mates[lo - 1]
            if (lo == mates.size) mates.add(i) else mates[lo] = i
        }
        val isYielder = BooleanArray(m)
        // The last mates entry ends a longest run. Following prev from it marks that run, and -1
        // stops the walk. When nothing was kept or every kept row is a suspect, mates is empty and
        // no row yields.
        var t = if (mates.isEmpty()) -1 else mates[mates.size - 1]
        while (t >= 0) { isYielder[t] = true; t = prev[t] }

        if (suspects.isNotEmpty()) {
            // A suspect yields only when its new position falls strictly between the new
            // positions of the nearest yielders around it. If it falls outside that span it is
            // moving: leave it a mover.
            for (i in 0 until m) {
                if (keptIds[i] !in suspects) continue
                // The missing sides default to -1 and Int.MAX_VALUE, leaving a suspect unbounded
                // on a side with no yielder. For example, with neighbouring yielders at new
                // positions 3 and 7, a suspect at 5 yields and a suspect at 8 moves.
                var gL = -1
                for (k in i - 1 downTo 0) {
                    if (isYielder[k]) { gL = keepNewIdx[k]; break }
                }
                var gR = Int.MAX_VALUE
                for (k in i + 1 until m) {
                    if (isYielder[k]) { gR = keepNewIdx[k]; break }
                }
                // Suspects are processed left to right, so a suspect promoted here becomes the
                // left bound for the suspects after it.
                if (keepNewIdx[i] > gL && keepNewIdx[i] < gR) isYielder[i] = true
            }
        }

        for (i in 0 until m) {
            if (!isYielder[i]) movers.add(keptIds[i])
        }
        return Changes(entering, leaving, movers)
    }

    /**
     * Scroll correction that keeps the top visible row in place. Starting at the row at
     * `bandTop - slack` in the PREVIOUS order and going up, the first row that is still present
     * and not in [movers] is the anchor; the result is how far its top moves in the new list.
     * When there is no such row, this is `0`.
     *
     * Pure over [top] and the index maps, so it is unit-testable.
     */
    fun scrollShift(
        old: List<String>,
        newIndex: Map<String, Int>,
        movers: Set<String>,
        bandTop: Float,
        rowHeight: Float,
        slack: Float,
        top: (Int) -> Int,
    ): Int {
        if (old.isEmpty() || rowHeight <= 0f) return 0
        // The result is the last row index whose top lies above bandTop - slack, clamped to the
        // list. For example, (130 - 10) / 50 = 2.4 gives ceil 3, minus 1, so row 2. A non-positive
        // numerator gives -1, so the loop does not run and the result is 0.
        val iVis = kotlin.math.ceil((bandTop - slack) / rowHeight)
            .toInt().minus(1).coerceAtMost(old.size - 1)
        for (oi in iVis downTo 0) {
            val id = old[oi]
            // A row absent from the new order cannot anchor, so the search keeps going upward.
            val nj = newIndex[id] ?: continue
            // `top` is applied to both the old and the new index, so the result is the pixel
            // distance the anchor's top travels.
            if (id !in movers) return top(nj) - top(oi)
        }
        return 0
    }
}
