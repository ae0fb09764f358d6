/*
 * A ViewGroup that draws the rows of a day list and drives all of their animation from one shared
 * frame clock. advance(now) is the per-frame entry point. It steps tick runs and fades, then drag,
 * motions, landings, folds, ghosts and the other effects, then invalidates, and stops the clock
 * once isIdle finds nothing moving. Per-row state lives in maps keyed by row id and is resolved to
 * a view through indexById and then live, so a row without a live view keeps its state but is not
 * redrawn. tick handles a completion toggle, and holdModel merges an incoming model into the rows
 * already shown.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.abs

class CarryDayListContentView(context: Context) : ViewGroup(context), ViewTreeObserver.OnScrollChangedListener,
        View.OnLayoutChangeListener, CarryDayRowTouch.Host {

    private val density = resources.displayMetrics.density

    /**
     * Row height is 60 dp in pixels; at density 3 that is 180 px.
     */
    private val rowHeight = density * 60f

    private var rows: List<CarryDayRowModel> = emptyList()

    /**
     * Maps a row id to its position in rows, which is also the key into live.
     */
    private val indexById = HashMap<String, Int>()

    private var modelIds: List<String> = emptyList()

    private val clock: CarryDayListClock

    private val accessibility: RowsAccessibility

    /**
     * The last time passed to advance, in nanoseconds; now() never returns less than this, so
     * animation times do not step backwards within a frame.
     */
    private var lastFrame = 0L

    /** Now, in uptime nanoseconds, never earlier than the last frame. */
    private fun now(): Long = maxOf(SystemClock.uptimeMillis() * 1_000_000L, lastFrame)

    /**
     * Row views currently attached, keyed by row index; an index with no entry is simply skipped
     * when redrawing.
     */
    private val live = HashMap<Int, CarryDayRowView>()

    /**
     * settleLanding sets this back to -1 just before calling layoutRows.
     */
    private var drawnCount = -1

    /**
     * Called with one text line per toggle, for example "toggleComplete a true 3".
     */
    var overheard: ((String) -> Unit)? = null

    private var toggleTurn: CarryMotionValue

    /**
     * Incremented by every tick, so the first tick carries sequence 1.
     */
    private var lastSeq = 0

    /**
     * The latest requested completion per row id; a later tap on the same row overwrites it.
     */
    private val pending: HashMap<String, PendingTick>

    private val runs: HashMap<String, TickRun>

    private val fades: HashMap<String, CarryTimedValue>

    private val tint: CarryTimedValue

    private var bottomInset = 0f

    private var breathing = false

    private var reduceMotion = false

    private var handleFade: CarryTimedValue? = null

    private val liftLooks: HashMap<String, CarryMotionValue>

    private var flash: CarryRowFlash? = null

    private var drag: CarryRowDrag? = null

    private var deferred: CarryDayListModel? = null

    private val motions: HashMap<String, CarryRowMotion>

    private val landing: HashSet<String>

    private val ghosts: ArrayList<CarryRowGhost>

    private var scrollView: ViewGroup? = null

    private var endSpring: CarrySpringValue

    private val fillMark: CarryMarkMotion

    private val badgeMark: CarryMarkMotion

    private var pressed: Hit? = null

    private val folds: HashMap<String, CarryRowFold>

    private val foldHoldNanos: Long

    private val tickedAt: HashMap<String, Long>

    private class Hit(val index: Int, val id: String, val kind: CarryDayRowModel.Kind, val editing: Boolean, val region: CarryDayRowView.Region)

    internal class PendingTick(val completed: Boolean, val seq: Int)

    private class ScrollState(val offsetY: Int, val contentHeight: Int, val viewport: Int, val padTop: Int, val padBottom: Int) {

        // Example: contentHeight 1000, viewport 600 and pads of 50 each give 1000 - 500 = 500;
        // content shorter than the padded viewport gives 0.
        val maxOffsetY: Int
            get() = (contentHeight - (viewport - padTop - padBottom)).coerceAtLeast(0)
    }

    private class Edges(val rowTop: Float, val scrollY: Float, val viewport: Float, val setback: CarryAutoScrollSetback)

    /**
     * Returns null unless a drag, scroll state and visible band all exist. With fingerY 300, grab
     * 20 and offset 100, rowTop is 380 in content coordinates. The new setback is stored back on
     * the drag, so the next frame starts from it.
     */
    private fun watchEdges(): Edges? {

        val held = drag ?: return null
        val scroll = scrollState() ?: return null
        val band = visibleBand() ?: return null
        val offset = scroll.offsetY.toFloat()
        val rowTop = held.fingerY - held.grab + offset
        val viewport = (band[1] - band[0]).toFloat()
        /**
         * bottomInset is scaled by density here, and the extra margin passed is 10 dp.
         */
        val setback = CarryDayListDrag.autoScrollSetback(rowTop, rowHeight, offset, viewport, bottomInset * density, density * 10f, held.setback)
        held.setback = setback

        return Edges(rowTop, offset, viewport, setback)
    }

    private fun stepDrag(now: Long) {

        // Lift looks ease on their own, also with nothing held; a look that settles at zero is dropped.
        liftLooks.entries.iterator().apply {
            while (hasNext()) {
                val (id, look) = next()
                if (look.settled) continue
                look.advance(now)
                if (look.settled && look.value <= 0f) {
                    remove()
                }
                if (id != drag?.id) {
                    indexById[id]?.let { live[it]?.let { view -> draw(it, view) } }
                }
            }
        }

        val grip = drag ?: return
        // Converts the nanosecond gap since the previous drag frame into seconds.
        val dt = (now - grip.frameTime) / 1e9f
        grip.frameTime = now

        val scroll = scrollState()

        // When dt is not positive, as on a second call with the same time, auto-scroll is skipped
        // for this frame.
        val edges = if (dt > 0f && scroll != null) watchEdges() else null

        if (scroll != null && edges != null) {
            val maxY = scroll.maxOffsetY.toFloat()
            val intent = CarryDayListDrag.autoScrollIntent(edges.rowTop, rowHeight, edges.scrollY, edges.viewport, bottomInset * density, maxY, edges.setback)
            if (intent.dir != 0) {
                val speed = CarryDayRowGeometry.autoScrollSpeed(intent.depth, maxY)
                // scrollOwed carries the sub-pixel remainder between frames. Offset 100, dir 1,
                // speed 300 and dt 0.016 give 104.8, which rounds to 105; if the host lands on
                // 105, the owed amount is -0.2. A gap of 1 px or more, such as from host clamping,
                // resets it to 0.
                val moved = (scroll.offsetY + intent.dir * speed * dt + grip.scrollOwed).coerceIn(0f, maxY)
                val nextOffset = Math.round(moved)
                if (nextOffset != scroll.offsetY) moveScroll(nextOffset)
                // Reads back where the scroll view actually landed, falling back to the requested
                // offset when there is no scroll view.
                val actual = (scrollView?.scrollY ?: nextOffset).toFloat()
                val host = moved - actual
                grip.scrollOwed = if (abs(host) < 1f) host else 0f
            } else {
                grip.scrollOwed = 0f
            }
        }

        // The held row follows the finger even when there is no scroll state or no auto-scroll.
        followDrag(now)
    }

    private fun settleLanding() {

        if (landing.isEmpty()) return
        // A landing row has arrived once it has neither a motion nor a lift look left.
        val arrived = landing.filter { it !in motions && it !in liftLooks }
        if (arrived.isEmpty()) return
        landing.removeAll(arrived.toSet())
        // Redraw each row that has come to rest, then lay the rows out again.
        arrived.forEach { id -> indexById[id]?.let { index -> live[index]?.let { draw(index, it) } } }
        drawnCount = -1
        layoutRows()
    }

    private fun airborne(): List<Int> {
        // Gives the dragged row's index first, then the landing rows; ids with no index are
        // skipped.
        if (drag == null && landing.isEmpty()) return emptyList()
        val indices = ArrayList<Int>(landing.size + 1)
        drag?.let { indexById[it.id]?.let(indices::add) }
        landing.forEach { id -> indexById[id]?.let(indices::add) }
        return indices
    }

    private fun inFingerOrder(model: List<CarryDayRowModel>): List<CarryDayRowModel> {
        val byId = HashMap<String, CarryDayRowModel>()
        model.forEach { byId[it.id] = it }
        // Ids returned by heldOrder that are not in the model are dropped by mapNotNull.
        return CarryDayListDrag.heldOrder(rows.map { it.id }, model.map { it.id })
                .mapNotNull { byId[it] }
    }

    /**
     * Walks the rows already shown, in their current order. An identical incoming row is left
     * alone, and an incoming change replaces it in place. A row missing from the input but listed
     * in parsed.fold, if it is an uncompleted task, is marked ticked and returned as acknowledged.
     * Any other missing row stays as it is. Incoming ids not already in rows are not added here;
     * only their ids are kept in modelIds.
     */
    private fun holdModel(parsed: CarryDayListModel, moves: Boolean, now: Long): Set<String> {
        val incoming = HashMap<String, CarryDayRowModel>()
        parsed.rows.forEach { incoming[it.id] = it }
        val acked = HashSet<String>()
        val held = rows.toMutableList()
        for (index in held.indices) {
            val was = held[index]
            val wasCompleted = shown(was).completed
            val update = incoming[was.id]
            if (update != null) {
                if (update.isSame(was)) continue
                held[index] = update
            } else if (parsed.fold.contains(was.id) && was.kind == CarryDayRowModel.Kind.TASK && !wasCompleted) {
                held[index] = was.ticked(true)
                acked.add(was.id)
            } else {
                continue
            }
            // A task whose shown completion changed gets a new tick run, or loses its run when moves are off.
            if (was.kind == CarryDayRowModel.Kind.TASK && shown(held[index]).completed != wasCompleted) {
                tickedAt[was.id] = now
                if (moves) {
                    startRun(was.id, !wasCompleted, mark = true, now = now)
                } else {
                    runs.remove(was.id)
                }
            }
        }
        rows = held
        // The fold set of the previous deferred model is carried into the new one.
        deferred = parsed.waited(deferred?.fold.orEmpty())
        modelIds = parsed.rows.map { it.id }
        accessibility.forget()
        return acked
    }

    private fun tick(rowId: String) {

        // Unknown ids are ignored.
        val index = indexById[rowId] ?: return
        val was = shown(rows[index]).completed
        val target = !was
        // Each tap gets a fresh sequence number, so a reply to an older tap can be told apart from
        // the latest one.
        val seq = ++lastSeq
        pending[rowId] = PendingTick(target, seq)
        if (reduceMotion) {
            // Reduce motion: no tick run.
            runs.remove(rowId)
        } else {
            startRun(rowId, target, mark = true, now = now())
        }
        val move = now()
        tickedAt[rowId] = move
        // Entrance folds are left untouched. Completing a row either folds at once, when its exit
        // or gap has already begun, or holds first. Undoing a row turns the fold back and, if the
        // fold is retained, waits on this tap's sequence.
        folds[rowId]?.let { fade ->
            if (!fade.entrance) {
                if (!was) {
                    fade.awaiting = null
                    if (fade.exit.value > 0f || fade.gap.value > 0f) {
                        fade.fold(move)
                    } else {
                        // Not folding yet: hold for foldHoldNanos first.
                        fade.phase = CarryRowFold.Phase.HOLD
                        fade.holdUntil = move + foldHoldNanos
                    }
                } else {
                    if (fade.retained) fade.awaiting = seq
                    fade.turnBack(move)
                }
                clock.start()
            }
        }
        // Aims and redraws the row view only when it is live; accessibility and listeners are told
        // either way.
        live[index]?.let { view -> aim(view, index); draw(index, view) }
        accessibility.rowChanged(rowId)
        overheard?.invoke("toggleComplete $rowId $target $seq")
        // The React event is only sent when the context is a ReactContext; overheard has already
        // fired by then.
        val reactContext = context as? ReactContext ?: return
        UIManagerHelper.getEventDispatcher(reactContext)?.dispatchEvent(CarryDayListEvent.toggleComplete(UIManagerHelper.getSurfaceId(this), id, rowId, target, seq))
    }

    private fun startRun(rowId: String, target: Boolean, mark: Boolean, now: Long) {
        val prior = runs[rowId]
        // A reversed tap continues from the prior run's current strike; for example, a strike at
        // 0.4 with target false runs from 0.4 to 0. With no prior run it starts from 0 toward
        // done, or from 1 toward undone.
        val from = prior?.strike(now) ?: if (target) 0f else 1f
        runs[rowId] = TickRun(from, if (target) 1f else 0f, now, mark, target)
        clock.start()
    }

    internal fun advance(now: Long) {

        // Set first, so every now() call made during this frame returns at least this time.
        lastFrame = now

        runs.entries.iterator().apply {
            while (hasNext()) {
                val (rowId, run) = next()
                val done = run.done(now)
                if (done) remove()
                // A finished run clears the view's tick; otherwise the view gets this frame's
                // value.
                indexById[rowId]?.let { live[it]?.tick = if (done) null else run.frame(now) }
            }
        }
        fades.entries.iterator().apply {
            while (hasNext()) {
                val (rowId, fade) = next()
                fade.advance(now)
                // A settled fade is removed but the row is still drawn once more, so its final
                // value shows.
                if (fade.settled) remove()
                indexById[rowId]?.let { live[it]?.let { view -> draw(it, view) } }
            }
        }
        stepDrag(now)
        stepMotion(now)
        settleLanding()
        stepFolds(now)
        stepGhosts(now)
        // Settles once within 0.1 dp of rest.
        if (!endSpring.settled) endSpring.advance(now, CarryMotion.settle, slack = density * 0.1f)
        applyEnd()
        stepToggle(now)
        stepFlash(now)
        stepLook(now)
        stepPulse(now)
        followPress()
        if (!tint.settled) tint.advance(now)
        // The idle check runs after every step, so anything started during this frame keeps the
        // clock running.
        invalidate()
        if (isIdle()) clock.stop()
    }

    private fun isIdle(): Boolean = runs.isEmpty() && fades.isEmpty() && tint.settled && motions.isEmpty() && ghosts.isEmpty() && endSpring.settled && flash == null && handleFade == null && !badgeMark.moving && !fillMark.moving && toggleTurn.settled && !foldsNeedClock() && !dragNeedsClock() && !breathing

    /** A held drag, or a lift look that is still easing, needs the clock. */
    private fun dragNeedsClock(): Boolean = drag != null || liftLooks.values.any { !it.settled }

    /**
     * Hover events go to accessibility first and reach the default handling only if it does not
     * consume them.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean = accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    /**
     * Performs a row's main action without a touch. It returns false for an unknown id or a row
     * being edited. The region depends on the kind: toggles hit their toggle, bookmarks their
     * label, and other rows the surface.
     */
    private fun activate(rowId: String): Boolean {
        val index = indexById[rowId] ?: return false
        val row = rows[index]
        if (isEditing(row)) return false
        val part = when (row.kind) {
            CarryDayRowModel.Kind.TOGGLE -> CarryDayRowView.Part.TOGGLE
            CarryDayRowModel.Kind.BOOKMARK -> CarryDayRowView.Part.LABEL
            else -> CarryDayRowView.Part.SURFACE
        }
        act(Hit(index, row.id, row.kind, editing = false, CarryDayRowView.Region(part)))
        return true
    }

    /** Summary of the press, tint, pending ticks, running animations and clock state. */
    fun probe(): String {
        // Sorting by key keeps the output stable, for example "(a->done#3),(b->undo#4)".
        val ticks = pending.entries.sortedBy { it.key }.joinToString(",") {
            "(${it.key}->${if (it.value.completed) "done" else "undo"}#${it.value.seq})"
        }
        return "pressed=${pressed?.id ?: "-"} tint=${tint.target} " + "pending=[$ticks] runs=${runs.keys.sorted()} fades=${fades.keys.sorted()} " + "clock=${clock.isRunning}"
    }
}
