/*
 * Draws a list of day rows and animates their changes: tasks that leave the model stay drawn
 * through a hold and a fold, recently ticked rows keep their place for a while, and the rest
 * follow model order. retainFolds and composeDrawn turn a new model plus the previous drawn rows
 * into the drawn list. stepFolds advances the folds, removes rows that finished folding through
 * dropRows, and calls replan when holds expire. The animated bottom edge comes from endSpring;
 * applyEnd turns its overhang into extra scroll-view padding, a translationY on later siblings,
 * and a touch listener on the parent for the overflow area. Maps keyed by row id and the
 * index-keyed live views must stay in step with rows, so every removal or reorder re-keys them.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

class CarryDayListContentView @JvmOverloads constructor(
    context: Context,
) : ViewGroup(context), ViewTreeObserver.OnScrollChangedListener, View.OnLayoutChangeListener,
    CarryDayRowTouch.Host {
    /**
     * A press recorded by row index and id, so it can be re-pointed to its row after indices
     * shift, or dropped if the row moved.
     */
    private class Hit(
        val index: Int,
        val id: String,
        val kind: CarryDayRowModel.Kind,
        val editing: Boolean,
        val region: CarryDayRowView.Region,
    )

    /**
     * True while the current gesture began in the overflow below this view; it keeps the parent
     * listener attached until the gesture ends.
     */
    private var overflowTouch = false
    private var pressed: Hit? = null
    private val follow = ArrayList<View>()

    // Extra bottom padding given to the scroll view so rows drawn past the bottom stay reachable.
    private var keptEnd = 0
    /**
     * Siblings translated by the last follow shift, held weakly so views removed from the parent
     * are not kept alive.
     */
    private val followed = ArrayList<WeakReference<View>>()
    private var followShift = 0f
    private val overflowListener = View.OnTouchListener { _, event -> onOverflowTouch(event) }
    /**
     * The scroll view's clipToPadding before extra padding was first added, restored when the
     * padding returns to zero.
     */
    private var clipToPaddingWas = false
    private val accessibility = RowsAccessibility()
    private var overflowHost: View? = null
    private var reduceMotion = false
    private var scrollView: ViewGroup? = null
    /**
     * An empty string means no row is being edited; holds and fold starts check this.
     */
    private var editingId = ""
    private var rows: List<CarryDayRowModel> = emptyList()
    private val indexById = HashMap<String, Int>()
    private var modelIds: List<String> = emptyList()
    /**
     * Row views keyed by drawn index rather than id, so removals and reorders must re-key them.
     */
    private val live = HashMap<Int, CarryDayRowView>()
    private var drawnCount = -1
    private val touch: CarryDayRowTouch
    private val pending = HashMap<String, PendingTick>()
    private val runs = HashMap<String, TickRun>()
    private val fades = HashMap<String, CarryTimedValue>()
    private val drawnStrength = HashMap<String, Float>()
    private val folds = HashMap<String, CarryRowFold>()
    /**
     * Row id to the nanosecond time its hold ends.
     */
    private var held = HashMap<String, Long>()
    private val tickedAt = HashMap<String, Long>()
    private var shifts: FloatArray
    private val foldHoldNanos: Long

    private class PendingTick(val completed: Boolean, val seq: Int)

    /**
     * Starts endSpring at the old drawn end measured against the new one, so the bottom edge
     * glides to its new place. Example: endBefore 400, shift 0, new end 340 gives an offset of 60,
     * which springs to 0 and keeps the spring's current velocity.
     */
    private fun carryEnd(endBefore: Float, shift: Int, plays: Boolean, now: Long) {
        if (!plays || reduceMotion) {
            endSpring = CarrySpringValue(0f)
            return
        }
        val endAfter = rowTop(rows.size) + lift(rows.size)
        val offset = (endBefore + shift) - endAfter
        /**
         * Skips restarting when the spring already sits within 0.01 of the offset.
         */
        if (abs(offset - endSpring.value) <= 0.01f) return
        endSpring =
            if (abs(offset) < 0.5f && endSpring.settled) {
                CarrySpringValue(0f)
            } else {
                CarrySpringValue.from(offset, 0f, now, endSpring.velocity)
            }
    }

    private var endSpring = CarrySpringValue(0f)

    private fun applyEnd() {
        // Measures how far the drawn end reaches past where the model's rows end. A fractional
        // overhang such as 12.3 keeps 13 px of padding, and a negative one keeps none.
        var shift = presentedEnd() - rowTop(modelIds.size)
        if (abs(shift) < 0.01f) shift = 0f
        setKeptEnd(maxOf(0, ceil(shift).toInt()))
        setFollowShift(shift)
        watchOverflow(rows.isNotEmpty() && presentedEnd() > height)
    }

    /**
     * Adds only the change to the parent's bottom padding, so padding set by others is left
     * intact.
     */
    private fun setKeptEnd(px: Int) {
        val delta = px - keptEnd
        if (delta == 0) return
        val parent = scrollView
        // With no scroll view there is nothing to pad, so the record resets to zero.
        if (parent == null) {
            keptEnd = 0
            return
        }
        // Turns off clipping on the first nonzero padding so rows drawn into it stay visible.
        if (keptEnd == 0) {
            clipToPaddingWas = parent.clipToPadding
            parent.clipToPadding = false
        }
        keptEnd = px
        parent.setPadding(
            parent.paddingLeft,
            parent.paddingTop,
            parent.paddingRight,
            max(0, parent.paddingBottom + delta),
        )
        if (px == 0) parent.clipToPadding = clipToPaddingWas
        // After shrinking, clamps the scroll to the new maximum. Example: content 1000 tall,
        // viewport 600 with no padding, gives a maximum of 400.
        if (delta <= 0) {
            val inner = parent.getChildAt(0)
            val bottom = max(0, (inner?.height ?: 0) - (parent.height - parent.paddingTop - parent.paddingBottom))
            if (parent.scrollY > bottom) {
                parent.scrollTo(parent.scrollX, bottom)
                followScroll()
            }
        }
    }

    /**
     * Translates every sibling after this view by the same amount, so content below moves with the
     * drawn overhang.
     */
    private fun setFollowShift(value: Float) {
        // Nothing to do when there is no shift now, none before, and no sibling is still tracked.
        if (value == 0f && followShift == 0f && followed.isEmpty()) return
        followShift = value
        follow.clear()
        val parent = this.parent as? ViewGroup
        if (value != 0f && parent != null) {
            val self = parent.indexOfChild(this)
            if (self >= 0) {
                for (i in self + 1 until parent.childCount) {
                    follow.add(parent.getChildAt(i))
                }
            }
        }
        // Reset siblings that were shifted before and are still here but no longer follow.
        for (previous in followed) {
            val view = previous.get() ?: continue
            // Views that left the parent are not touched.
            if (view.parent != parent || follow.contains(view)) continue
            view.translationY = 0f
        }
        followed.clear()
        for (view in follow) {
            if (view.translationY != value) view.translationY = value
            followed.add(WeakReference(view))
        }
        follow.clear()
    }

    private fun watchOverflow(over: Boolean) {
        // While an overflow gesture is under way the current host is kept even when there is no
        // overflow, so the gesture can finish.
        val host = if (over) parent as? View else if (overflowTouch) overflowHost else null
        if (host === overflowHost) return
        overflowHost?.setOnTouchListener(null)
        overflowHost = host
        host?.setOnTouchListener(overflowListener)
    }

    /**
     * The listener sits on the parent, so the event arrives in the parent's coordinates.
     */
    private fun onOverflowTouch(event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a touch below this view's bounds but within the drawn overflow is taken.
            val lx = event.x - left
            val ly = event.y - top
            // Example: height 500 and presentedEnd 560 take a down at ly 520 but not at ly 480.
            overflowTouch = ly >= height && ly < presentedEnd() && lx >= 0f && lx < width
        }
        // Returning true for every event of a taken gesture keeps the parent from acting on it.
        if (!overflowTouch) return false
        // Hand the event to the row touch in this view's coordinates.
        val shifted = MotionEvent.obtain(event)
        shifted.offsetLocation(-left.toFloat(), -top.toFloat())
        touch.onTouchEvent(shifted)
        // The copy is recycled straight after use; the original event still belongs to the
        // parent's dispatch.
        shifted.recycle()
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            overflowTouch = false
            // The gesture has ended, so the listener is removed if the overflow has gone.
            watchOverflow(rows.isNotEmpty() && presentedEnd() > height)
        }
        return true
    }

    /**
     * Returns the ids of rows ticked recently, pruning stale stamps on the way.
     */
    private fun recentTicks(now: Long): Set<String> {
        if (tickedAt.isEmpty()) return emptySet()
        // Ticks count as recent for the fold hold plus half a second.
        val limit = foldHoldNanos + 500_000_000L
        val it = tickedAt.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            // Forget old ticks unless a hold or a fold still uses them.
            if (now >= entry.value + limit && entry.key !in held && entry.key !in folds) {
                it.remove()
            }
        }
        // A copy, so callers can keep the set while tickedAt changes.
        return HashSet(tickedAt.keys)
    }

    /**
     * Decides which rows that left the model stay drawn, and returns them as ticked so they draw
     * as completed.
     */
    private fun retainFolds(
        parsed: CarryDayListModel,
        modelIndex: Map<String, Int>,
        previous: List<CarryDayRowModel>,
        now: Long,
    ): Map<String, CarryDayRowModel> {
        val kept = HashMap<String, CarryDayRowModel>()
        // A collapse folds the rows in place at once.
        val discarding = parsed.transition == CarryDayListTransition.COLLAPSE
        for (prevRow in previous) {
            val id = prevRow.id
            val fold = folds[id]
            if (fold != null && fold.retained) {
                if (id in modelIndex) {
                    // The row is back in the model: stop retaining it.
                    fold.retained = false
                    fold.awaiting = null
                    val pending = pending[id]
                    // An acknowledgement at or past seq means the write has landed.
                    if (pending != null && pending.completed && pending.seq > parsed.ack) {
                        // A completing tick not yet acknowledged keeps the fold as it is.
                        continue
                    }
                    fold.turnBack(now)
                } else {
                    // Fold out once the awaited write has been acknowledged.
                    val awaiting = fold.awaiting
                    // Example: awaiting 7 folds out once ack reaches 7.
                    if (awaiting != null && awaiting <= parsed.ack) {
                        fold.awaiting = null
                        fold.fold(now)
                    }
                }
            } else if (id !in modelIndex && id in parsed.fold && prevRow.kind == CarryDayRowModel.Kind.TASK &&
                (!discarding || !reduceMotion)
            ) {
                // A task folded out of the model stays drawn while it folds. A completed row holds
                // from the moment it was ticked.
                val stamp = if (shown(prevRow).completed) minOf(now, tickedAt[id] ?: now) else now
                val holding = fold ?: CarryRowFold.holding(stamp + foldHoldNanos)
                holding.retained = true
                holding.entrance = false
                if (discarding) {
                    holding.inPlace = true
                    holding.fold(now)
                } else {
                    val pending = pending[id]
                    if (pending != null && !pending.completed && pending.seq > parsed.ack) {
                        // An untick not yet acknowledged: rise back and wait for that write.
                        holding.awaiting = pending.seq
                        holding.turnBack(now)
                    }
                }
                folds[id] = fold ?: holding.also { folds[id] = it }
                kept[id] = prevRow.ticked(true)
            }
        }
        return kept
    }

    // The order the rows are drawn in: rows retained by a fold or held after a recent tick keep
    // their place, the rest follow the model.
    private fun composeDrawn(
        model: List<CarryDayRowModel>,
        modelIndex: Map<String, Int>,
        previous: List<CarryDayRowModel>,
        kept: Map<String, CarryDayRowModel>,
        now: Long,
    ): List<CarryDayRowModel> {
        // Rows that keep their place.
        val retained = HashSet<String>()
        // The previous order without rows retained by a fold.
        val shown = ArrayList<String>(previous.size)
        // Rows already retained by a fold keep their place without any diff.
        for (row in previous) {
            val fold = folds[row.id]
            if (fold != null && fold.retained) {
                retained.add(row.id)
            } else {
                shown.add(row.id)
            }
        }
        val ticking = recentTicks(now)
        // With nothing retained and nothing ticked recently, the model order is used as it is and
        // every hold ends.
        if (retained.isEmpty() && ticking.isEmpty()) {
            held.clear()
            return model
        }

        val next = ArrayList(model.map { it.id })
        val changes = CarryDayListDiff.changes(shown, next, modelIndex, ticking)
        // A recently ticked mover holds until its hold ends, or while an edit is open if it was held.
        val keeping = HashMap<String, Long>()
        for (id in changes.movers) {
            val ticked = tickedAt[id] ?: continue
            // The row keeps its old place until its hold time, or for as long as it was already
            // held and an edit stays open.
            if (now < ticked + foldHoldNanos || held.containsKey(id) && editingId.isNotEmpty()) {
                keeping[id] = ticked + foldHoldNanos
                retained.add(id)
            }
        }
        // Holds that no longer apply are dropped by replacing the whole map.
        held = keeping
        if (retained.isEmpty()) return model

        // Rows that left the model are drawn from their previous contents.
        val leaving = HashMap<String, CarryDayRowModel>()
        for (prevRow in previous) if (prevRow.id !in modelIndex) leaving[prevRow.id] = prevRow

        val stayed = HashSet(next)
        stayed.removeAll(changes.movers)

        val order = CarryDayListFolds.drawnOrder(ArrayList(previous.map { it.id }), next, retained, stayed)
        return ArrayList<CarryDayRowModel>(order.size).apply {
            for (id in order) {
                val i = modelIndex[id]
                // Rows come from the model first, then from rows kept by a fold, then from their
                // previous contents; an id found in none is left out.
                val row = if (i != null) model[i] else kept[id] ?: leaving[id]
                if (row != null) add(row)
            }
        }
    }

    /**
     * Only folds that are not retained are checked against their drawn row.
     */
    private fun settleFolds(now: Long) {
        val it = folds.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val fold = entry.value
            if (fold.retained) continue
            // Only rows still drawn are settled.
            val index = indexById[entry.key]
            // Rows no longer drawn are skipped.
            if (index == null) continue
            if (fold.phase == CarryRowFold.Phase.BACK) {
                // A rising fold is dropped once it has settled.
                if (fold.settled) it.remove()
            } else if (!fold.entrance && !shown(rows[index]).completed) {
                // The row is no longer completed: turn the fold back.
                fold.turnBack(now)
            }
        }
    }

    /**
     * Advances every fold by the time given and applies what each phase ends in.
     */
    private fun stepFolds(now: Long) {
        // With no folds and no holds there is nothing to step.
        if (folds.isEmpty() && held.isEmpty()) return
        val editing = editingId.isNotEmpty()
        var animating = false
        var reset: ArrayList<String>? = null
        val it = folds.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val fold = entry.value
            when (fold.phase) {
                CarryRowFold.Phase.HOLD ->
                    // No fold starts while a row is being edited.
                    if (!editing && now >= fold.holdUntil) {
                        if (reduceMotion) {
                            // Without motion the row is dropped at once.
                            (reset ?: ArrayList<String>().also { reset = it }).add(entry.key)
                            // Skips the rest of this fold's handling; the row is removed below
                            // with the others.
                            continue
                        }
                        fold.fold(now)
                        animating = true
                    }

                CarryRowFold.Phase.OUT, CarryRowFold.Phase.BACK -> {
                    if (!fold.settled) {
                        fold.advance(now)
                        animating = true
                    }
                    // A retained row that has folded out is dropped; a risen row ends its fold.
                    if (fold.settled) {
                        // The retained row has folded out, so it leaves the drawn list.
                        if (fold.phase == CarryRowFold.Phase.OUT && fold.retained) {
                            (reset ?: ArrayList<String>().also { reset = it }).add(entry.key)
                        } else if (fold.phase == CarryRowFold.Phase.BACK && !fold.retained) {
                            it.remove()
                            animating = true
                        }
                    }
                }
            }
        }
        // dropRows refreshes shifts and redraws itself, so that is done here only when no row was
        // removed.
        reset?.let { dropRows(it, reduceMotion, now) }
        if (reset == null && animating) {
            refreshShifts()
            drawMotion()
        }
        // Expired holds end here and the rows move to their model order.
        if (!editing && held.isNotEmpty() && held.values.any { now >= it }) {
            held.values.removeAll { now >= it }
            replan(now)
        }
    }

    // Removes rows from the drawn list, ghosting or recycling their views, and shifts the indices
    // of the live views below them.
    private fun dropRows(
        ids: List<String>,
        ghosted: Boolean,
        now: Long,
    ) {
        // Works on a fresh copy, so a list still held as the previous rows is not changed.
        val removed = ArrayList(rows)
        rows = removed
        for (id in ids) {
            folds.remove(id)
            runs.remove(id)
            tickedAt.remove(id)
            pending.remove(id)
            fades.remove(id)
            drawnStrength.remove(id)
            // Per-row state is cleared even for ids that are not drawn.
            val index = indexById[id] ?: continue
            // The view is ghosted only under reduced motion, where no fold was played; a row that
            // has already folded out is recycled.
            live.remove(index)?.let { if (ghosted) addGhost(it, presentedTop(index), now) else recycle(it) }
            removed.removeAt(index)
            reindex()
            // Live keys above the removed index move down by one. Example: removing index 2 with
            // live {1, 3, 4} gives {1, 2, 3}.
            live.size.let { n ->
                val shifted = HashMap<Int, CarryDayRowView>(n * 2)
                for ((i, v) in live) shifted[if (i > index) i - 1 else i] = v
                live.clear()
                live.putAll(shifted)
            }
        }
        refreshShifts()
        for ((i, v) in live) place(v, i)
        // Keep the press on its row after the indices shifted.
        pressed?.let { h -> indexById[h.id]?.let { if (it != h.index) pressed = Hit(it, h.id, h.kind, h.editing, h.region) } }
        // Reset before layoutRows so it runs again over the shortened list.
        drawnCount = -1
        layoutRows()
        drawMotion()
        invalidate()
        // Virtual view ids are row indices, so they have changed.
        accessibility.forget()
        accessibility.invalidateRoot()
    }

    /**
     * Rebuilds the drawn order from the drawn rows after holds expire, then plans motion from the
     * old positions.
     */
    private fun replan(now: Long) {
        // Snapshots the old rows, indices, shifts and end, which planMotion and carryEnd compare
        // against.
        val last = rows
        val lastIndex = HashMap(indexById)
        val lastShifts = shifts
        val lastEnd = presentedEnd()
        // Put the drawn rows back into model order.
        val byId = HashMap<String, CarryDayRowModel>()
        for (row in rows) byId[row.id] = row
        val model = ArrayList<CarryDayRowModel>()
        for (id in modelIds) {
            // Model ids that are not drawn are skipped; retained rows outside the model come back
            // from the previous rows in composeDrawn.
            val row = byId[id] ?: continue
            model.add(row)
        }
        val display = HashMap<String, Int>()
        for (i in model.indices) display[model[i].id] = i
        rows = composeDrawn(model, display, last, emptyMap(), now)
        reindex()
        refreshShifts()
        // Nothing moved: no motion to plan.
        if (CarryDayListDiff.sameOrder(last, rows)) return
        planMotion(last, lastIndex, lastShifts, CarryDayListTransition.UPDATE, now)
        // A shift of 0, because a reorder alone does not move the list's top.
        carryEnd(lastEnd, 0, true, now)
        // Drop a press whose row moved or is gone.
        pressed?.let { h -> if (indexById[h.id] != h.index) dropPress() }
        // Iterates a snapshot of the keys because retire may change live.
        for (i in live.keys.toIntArray()) {
            val view = live[i] ?: continue
            when {
                // Views past the new end are retired.
                i >= rows.size -> retire(i)
                // Rebind only views whose row changed.
                i >= last.size || !rows[i].isSame(last[i]) -> aim(view, i)
            }
        }
        // Reset before layoutRows so the reordered rows are laid out again.
        drawnCount = -1
        layoutRows()
        drawMotion()
        invalidate()
        accessibility.invalidateRoot()
    }
}
