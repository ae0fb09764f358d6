/*
 * Hosts the rows of a day list as one ViewGroup, keeping the row models, a row-id-to-index map,
 * live row views keyed by index, and per-row motion, fade and fold state that a frame clock
 * advances through postOnAnimation. Touches are always taken by the container, and accessibility
 * exposes each row as a virtual view mapped back to its row id. The probe methods copy the current
 * animation and drag state into plain value objects at call time. TickRun turns elapsed
 * nanoseconds into strike and sweep progress for a row's tick.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

/**
 * Listens for scroll and layout changes on itself and acts as the host that row touch handling
 * reports to.
 */
class CarryDayListContentView(context: Context) : ViewGroup(context),
    ViewTreeObserver.OnScrollChangedListener,
    View.OnLayoutChangeListener,
    CarryDayRowTouch.Host {

    /**
     * dragProbe reports waiting exactly while this is non-null.
     */
    private var deferred: CarryDayListModel? = null
    private var drag: CarryRowDrag? = null
    private var flash: CarryRowFlash? = null
    private var flashStrength = 0f
    private var flashTop = 0f
    private var followShift = 0f
    private var keptEnd = 0
    /**
     * A null value is reported as 0 by dragProbe.
     */
    private var orderSeq: Int? = null
    /**
     * ruleBottom yields null while this is null or once the row has left indexById.
     */
    private var ruleId: String? = null
    var display = CarryDayRowView.Display()
    private var rows: List<CarryDayRowModel> = emptyList()
    /**
     * Maps a row id to its position in rows; a missing id is treated as a row that no longer
     * exists.
     */
    private val indexById = HashMap<String, Int>()
    /**
     * Keyed by index rather than id, so lookups by id go through indexById first.
     */
    private val live = HashMap<Int, CarryDayRowView>()
    private val fades = HashMap<String, CarryTimedValue>()
    /**
     * The clock schedules through postOnAnimation, cancels through removeCallbacks and calls tick;
     * its isRunning flag is what MotionProbe reports as running.
     */
    private val clock = CarryDayListClock(::postOnAnimation, ::removeCallbacks, ::tick)
    /**
     * A motion whose spring is the very CarryDayListDrag.spring instance marks its row as riding
     * the drag.
     */
    private val motions = HashMap<String, CarryRowMotion>()
    private val ghosts = ArrayList<CarryRowGhost>()
    private val folds = HashMap<String, CarryRowFold>()
    private var held = HashMap<String, Long>()
    private var toggleTurn = CarryMotionValue(0f)
    private val liftLooks = HashMap<String, CarryMotionValue>()
    private val landing = HashSet<String>()

    /**
     * Null when the id is unknown or no live view exists at that index.
     */
    fun rowView(rowId: String): View? = indexById[rowId]?.let { live[it] }
    /**
     * Fade defaults to 1 for a motion that has no fade value.
     */
    fun motionProbe() = MotionProbe(
        offsets = motions.mapValues { it.value.offset.value },
        velocities = motions.mapValues { it.value.offset.velocity },
        fades = motions.mapValues { it.value.fade?.value ?: 1f },
        ghosts = ghosts.size,
        keptEnd = keptEnd,
        flash = flashStrength,
        flashTop = flashTop,
        running = clock.isRunning
    )

    // Rows take every touch themselves; children never see the gesture first.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    class MotionProbe(
        val offsets: Map<String, Float>,
        val velocities: Map<String, Float>,
        val fades: Map<String, Float>,
        val ghosts: Int,
        val keptEnd: Int,
        val flash: Float,
        val flashTop: Float,
        val running: Boolean
    )

    internal class PendingTick(
        val completed: Boolean,
        val seq: Int
    )

    /**
     * Lets accessibility services read and activate rows that are drawn by this container rather
     * than being child views.
     */
    private inner class RowsAccessibility : ExploreByTouchHelper(this@CarryDayListContentView) {
        private val nodeOf = HashMap<String, Int>()
        private val rowOf = SparseArray<String>()
        private var nextNode = 0

        // Virtual view ids stay stable per row id for as long as the row exists.
        private fun node(rowId: String): Int = nodeOf.getOrPut(rowId) {
            // Ids count up from 0 and are never reused, because nextNode only increases.
            val id = nextNode++
            rowOf.put(id, rowId)
            id
        }

        /**
         * Drops both directions of the mapping for every row id no longer in indexById; removal
         * goes through the iterator so the map is not changed while it is being walked.
         */
        fun forget() {
            if (nodeOf.isNotEmpty()) {
                val iterator = nodeOf.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (!indexById.containsKey(entry.key)) {
                        rowOf.remove(entry.value)
                        iterator.remove()
                    }
                }
            }
        }

        /**
         * Rows that were never given a node id are ignored.
         */
        fun rowChanged(rowId: String) {
            nodeOf[rowId]?.let { invalidateVirtualView(it) }
        }

        override fun getVirtualViewAt(x: Float, y: Float): Int {
            val index = rowIndexAt(y)
            // A negative index means no row lies under y, so the touch belongs to the host.
            if (index < 0) return HOST_ID
            return node(rows[index].id)
        }

        /**
         * Every row is listed whatever the scroll position, and listing also assigns the node ids.
         */
        override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
            for (row in rows) {
                virtualViewIds.add(node(row.id))
            }
        }

        override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
            val index = rowOf[virtualViewId]?.let { indexById[it] }
            // A node whose row is gone still gets bounds, because the helper rejects a node that
            // has none.
            if (index == null) {
                node.contentDescription = ""
                node.setBoundsInParent(Rect(0, 0, 1, 1))
                return
            }
            val model = shown(rows[index])
            node.contentDescription = CarryDayRowView.spokenLabel(model, display)
            // Width and height are each at least 1 px; for example, if both rowTop(index) and
            // rowTop(index + 1) are 100, the bottom becomes 101.
            node.setBoundsInParent(
                Rect(
                    0,
                    rowTop(index),
                    maxOf(1, width),
                    maxOf(rowTop(index) + 1, rowTop(index + 1))
                )
            )
            CarryDayRowHostView.describe(model, node)
            // Rows being edited are not offered a click action.
            if (!isEditing(model)) {
                node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                node.isClickable = true
            }
        }

        override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            val rowId = rowOf[virtualViewId] ?: return false
            // Click, expand and collapse all lead to activate; any other action is reported as not
            // handled.
            return when (action) {
                AccessibilityNodeInfoCompat.ACTION_CLICK,
                AccessibilityNodeInfoCompat.ACTION_EXPAND,
                AccessibilityNodeInfoCompat.ACTION_COLLAPSE -> activate(rowId)
                else -> false
            }
        }
    }

    private class Edges(val rowTop: Float, val scrollY: Float, val viewport: Float, val setback: CarryAutoScrollSetback)

    private class Hit(
        val index: Int,
        val id: String,
        val kind: CarryDayRowModel.Kind,
        val editing: Boolean,
        val region: CarryDayRowView.Region
    )

    private class ScrollPlan(val shift: Int, val reveal: Float?)

    private class ScrollState(val offsetY: Int, val contentHeight: Int, val viewport: Int, val padTop: Int, val padBottom: Int) {
        /**
         * For example, content 1000, viewport 600 and pads 20 and 30 leave 550 visible, so the
         * maximum offset is 450; shorter content clamps to 0.
         */
        val maxOffsetY: Int
            get() = maxOf(0, contentHeight - (viewport - padTop - padBottom))
    }

    class FoldProbe(
        val drawn: List<String>,
        val phases: Map<String, String>,
        val exits: Map<String, Float>,
        val gaps: Map<String, Float>,
        val retained: Set<String>,
        val held: List<String>,
        val follow: Float,
        val turn: Float
    )
    /**
     * Fold phase names are lowercased, and held ids are sorted so the result does not depend on
     * map order.
     */
    fun foldProbe() = FoldProbe(
        drawn = rows.map { it.id },
        phases = folds.mapValues { it.value.phase.name.lowercase() },
        exits = folds.mapValues { it.value.exit.value },
        gaps = folds.mapValues { it.value.gap.value },
        retained = folds.filterValues { it.retained }.keys.toSet(),
        held = held.keys.sorted(),
        follow = followShift,
        turn = toggleTurn.value
    )

    /**
     * Null for an id that is not currently in rows.
     */
    fun drawnTop(rowId: String): Float? = indexById[rowId]?.let(::presentedTop)

    class DragProbe(
        val held: String?,
        val top: Float,
        val looks: Map<String, Float>,
        val landing: List<String>,
        val riding: Set<String>,
        val orderSeq: Int,
        val waiting: Boolean
    )
    fun dragProbe() = DragProbe(
        held = drag?.id,
        top = drag?.top ?: 0f,
        looks = liftLooks.mapValues { it.value.value },
        landing = landing.sorted(),
        riding = motions.filterValues { it.spring === CarryDayListDrag.spring }.keys.toSet(),
        orderSeq = orderSeq ?: 0,
        waiting = deferred != null
    )

    fun ruleBottom(): Float? {
        val id = ruleId ?: return null
        val index = indexById[id] ?: return null
        // A row that is dragged, landing or riding the drag spring measures from its layout slot
        // top instead of its presented top; the slot height is then added in either case.
        val top = if (drag?.id == id || id in landing ||
            motions[id]?.spring === CarryDayListDrag.spring
        ) {
            rowTop(index).toFloat()
        } else presentedTop(index)
        return top + slotHeight(index)
    }


    /**
     * startedAt and now are in nanoseconds; the sweep starts 20 ms after the start and lasts 620
     * ms.
     */
    private class TickRun(
        val from: Float,
        val to: Float,
        val startedAt: Long,
        val sweeps: Boolean,
        val forward: Boolean
    ) {
        /**
         * When sweeping, the run is done only once 640 ms have passed and the strike duration has
         * also elapsed.
         */
        fun done(now: Long): Boolean {
            val ms = elapsedMs(now)
            return ms >= CarryDayRowGeometry.strikeDrawMs() &&
                (!sweeps || ms - 20f >= 620f)
        }

        fun strike(now: Long): Float = from + (to - from) *
            CarryMotion.easeOutCubic(elapsedMs(now) / CarryDayRowGeometry.strikeDrawMs())

        fun frame(now: Long): CarryDayRowView.Tick {
            // Sweep is -1 when there is no sweep or it has finished, and 0 during the first 20 ms;
            // at 330 ms the raw value is 310 / 620 = 0.5 before easing.
            val sweep = if (!sweeps) -1f else {
                val raw = (elapsedMs(now) - 20f) / 620f
                when {
                    raw >= 1f -> -1f
                    raw <= 0f -> 0f
                    else -> CarryMotion.easeOutCubic(raw)
                }
            }
            return CarryDayRowView.Tick(strike(now), sweep, forward)
        }

        /**
         * Converts nanoseconds to milliseconds as a float.
         */
        private fun elapsedMs(now: Long) = (now - startedAt) / 1_000_000f
    }
    private companion object {
        val NOWHERE = CarryDayRowView.Region(CarryDayRowView.Part.NONE)

        /**
         * Formats an entry as id, completed and seq joined by colons, for example a:true:3.
         */
        internal fun formatProbeEntry(
            entry: Map.Entry<String, PendingTick>
        ): CharSequence =
            "${entry.key}:${entry.value.completed}:${entry.value.seq}"

    }

}
