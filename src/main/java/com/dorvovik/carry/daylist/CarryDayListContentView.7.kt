/*
 * Shows a day's list of rows inside a React Native screen. It keeps each row's index by id and its
 * live row view by index. Touches pass through CarryDayRowTouch, which calls back into the Host
 * methods here; they find the row and part under the finger from where rows appear on screen, then
 * highlight, tap, hold or drag. The press tint, flash pulse, row fades, folds and toggle chevron
 * are stepped by CarryDayListClock with a nanosecond `now`. Each outgoing action first passes a
 * text line to `overheard`, then dispatches a CarryDayListEvent when the context is a
 * ReactContext.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.RootView
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

class CarryDayListContentView(context: Context) : ViewGroup(context),
  ViewTreeObserver.OnScrollChangedListener,
  View.OnLayoutChangeListener,
  CarryDayRowTouch.Host {

  private val density = resources.displayMetrics.density
  /**
   * One slot is 60 dp in pixels; at density 2.75 that is 165 px.
   */
  private val rowHeight = density * 60f

  private var display = CarryDayRowView.Display()
  private var rows = emptyList<CarryDayRowModel>()
  /**
   * Row id to its position in `rows`, rebuilt by reindex whenever `rows` is replaced.
   */
  private val indexById = HashMap<String, Int>()
  /**
   * The model's order; landFolds puts `rows` back into it once folds end.
   */
  private var modelIds = emptyList<String>()
  /**
   * Keyed by row index rather than id, so reordering `rows` makes every entry point at the wrong
   * row.
   */
  private val live = HashMap<Int, CarryDayRowView>()

  /**
   * landFolds sets this back to -1 after it retires every live view.
   */
  private var drawnCount = -1

  private var dimmed: String? = null
  /**
   * foldsNeedClock treats a non-empty id as an edit in progress.
   */
  private var editingId: String = ""
  private var active = true
  private var reduceMotion = false
  private var tapCompletesOnCheckbox = false
  private var overheard: ((String) -> Unit)? = null

  private var drag: CarryRowDrag? = null
  private var pressed: Hit? = null

  /** Press highlight: its strength and the band it covers. */
  private val tint = CarryTimedValue(0f)
  private var tintTop = 0f
  private var tintBottom = 0f

  /** The pulse drawn over a row by [flashRow]. */
  private var flash: CarryRowFlash? = null
  private var flashStrength = 0f
  private var flashTop = 0f
  private var flashBottom = 0f

  /** First and last row in sight, reported to the host once scrolling pauses. */
  private var sightFirst = -1
  private var sightLast = -1
  /**
   * One shared Runnable, so removeCallbacks can cancel the report that is still pending.
   */
  private val reportRange = Runnable { reportRangeLambda(this) }

  private val touch = CarryDayRowTouch(this, this)
  private val clock = CarryDayListClock(this)

  private val runs = HashMap<String, TickRun>()
  private val fades = HashMap<String, CarryTimedValue>()
  private val drawnStrength = HashMap<String, Float>()
  private val motions = HashMap<String, CarryRowMotion>()
  private val folds = HashMap<String, CarryRowFold>()
  private var held = HashMap<String, Long>()
  /**
   * Chevron turn: landToggle settles it at 1 for an open toggle row and at 0 otherwise.
   */
  private var toggleTurn = CarryMotionValue.rest(0f)
  private val accessibility = RowsAccessibility()

  /** Scratch buffer for getLocationOnScreen. */
  private val spot = IntArray(2)

  /** Ends all folds at once and puts the rows into the order of the model. */
  private fun landFolds() {
    // With nothing folded or held, the rows are already in model order.
    if (folds.isEmpty() && held.isEmpty()) return
    folds.clear()
    held.clear()
    val byId = HashMap<String, CarryDayRowModel>()
    for (row in rows) byId[row.id] = row
    // Ids in modelIds with no matching row are dropped by mapNotNull.
    val ordered = modelIds.mapNotNull { byId[it] }
    // Same order: the views stay valid, so only the shifts are refreshed.
    if (CarryDayListDiff.sameOrder(rows, ordered)) {
      refreshShifts()
      return
    }
    rows = ordered
    reindex()
    // Drops tick runs for rows that are no longer listed.
    runs.keys.retainAll(indexById.keys)
    // Views are keyed by index, and those indices now name other rows, so all of them are retired;
    // the keys are copied before the loop.
    for (index in live.keys.toIntArray()) retire(index)
    drawnCount = -1
    refreshShifts()
    layoutRows()
    invalidate()
    accessibility.forget()
    accessibility.invalidateRoot()
  }

  private fun toggleView(): CarryDayRowView? {
    for (i in rows.indices) {
      // Returns null when the first toggle row has no live view.
      if (rows[i].kind == CarryDayRowModel.Kind.TOGGLE) return live[i]
    }
    return null
  }

  /** Snaps the toggle's chevron to the open state of its row. */
  private fun landToggle() {
    if (toggleTurn.settled) return
    // If there is no toggle row, the chevron rests closed at 0.
    val open = rows.firstOrNull { it.kind == CarryDayRowModel.Kind.TOGGLE }?.open == true
    toggleTurn = CarryMotionValue.rest(if (open) 1f else 0f)
    toggleView()?.setChevronTurn(toggleTurn.value)
  }

  private fun stepToggle(now: Long) {
    if (toggleTurn.settled) return
    toggleTurn.advance(now)
    toggleView()?.setChevronTurn(toggleTurn.value)
  }

  /**
   * The clock keeps running while a fold still moves. BACK runs until it is settled and retained,
   * OUT runs until it is settled and released, and HOLD and held rows run only while nothing is
   * being edited.
   */
  private fun foldsNeedClock(): Boolean {
    if (folds.isEmpty() && held.isEmpty()) return false
    val editing = editingId.isNotEmpty()
    if (held.isNotEmpty() && !editing) return true
    for (fold in folds.values) {
      when (fold.phase) {
        CarryRowFold.Phase.BACK -> if (!fold.settled || !fold.retained) return true
        CarryRowFold.Phase.HOLD -> if (!editing) return true
        CarryRowFold.Phase.OUT -> if (!fold.settled || fold.retained) return true
      }
    }
    return false
  }

  fun flashRow(rowId: String, pulses: Int) {
    if (!active || !isAttachedToWindow) return
    val now = now()
    // Reduced motion forces a single pulse; otherwise 0 or a negative count becomes 1.
    val effective = if (reduceMotion) 1 else maxOf(1, pulses)
    flash = CarryRowFlash(id = rowId, startedAt = now, pulses = effective)
    // Steps once right away so the first frame already shows the pulse.
    stepFlash(now)
    clock.start()
  }

  private fun stepFlash(now: Long) {
    val current = flash ?: return
    // Nanoseconds to milliseconds: 250_000_000 becomes 250.
    val elapsed = (now - current.startedAt) / 1_000_000f
    if (elapsed >= CarryDayRowGeometry.flashDurationMs(current.pulses)) {
      flash = null
      flashStrength = 0f
    } else {
      // If the row has left the list, the flash draws nothing but still lasts its full duration.
      val index = indexById[current.id]
      if (index != null) {
        val top = presentedTop(index)
        flashTop = top
        flashBottom = top + slotHeight(index)
        flashStrength = CarryDayRowGeometry.flashStrength(elapsed, current.pulses)
      } else {
        flashStrength = 0f
      }
    }
    invalidate()
  }

  /** Records the rows in sight and reports them once scrolling pauses. */
  private fun noteInSight(first: Int, last: Int) {
    // An empty range (first 5, last 3) is stored as -1, -1.
    val a = if (first <= last) first else -1
    val b = if (first > last) -1 else last
    if (a == sightFirst && b == sightLast) return
    sightFirst = a
    sightLast = b
    // A scroll fires continuously: schedule one read for the moment it stops.
    removeCallbacks(reportRange)
    postDelayed(reportRange, 200L)
  }

  private fun emit(said: () -> String, make: (Int) -> CarryDayListEvent) {
    overheard?.invoke(said())
    // `overheard` is called whatever the context is; events are dispatched only under a
    // ReactContext.
    val reactContext = context as? ReactContext ?: return
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
    dispatcher.dispatchEvent(make(UIManagerHelper.getSurfaceId(this)))
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = touch.onTouchEvent(event)

  /** The row under a y, where it is on screen — not where it rests. They differ through a fold. */
  private fun rowIndexAt(y: Float): Int {
    if (rows.isEmpty()) return -1
    // At rest, the layout: rows stand exactly where they are laid out, so it answers directly.
    if (motions.isEmpty() && folds.isEmpty() && drag == null) {
      if (y < 0f) return -1
      // Guesses the slot from the uniform height, then moves one slot either way against rowTop.
      // With 165 px rows, y 340 gives 2; if rowTop(2) is 350, the answer becomes 1.
      var index = (y / rowHeight).toInt()
      if (index > 0 && y < rowTop(index)) index--
      else if (y >= rowTop(index + 1)) index++
      return if (index in rows.indices) index else -1
    }
    // Several rows can cover the same y while they move; the one nearest its rest position wins.
    var best = -1
    var gap = Float.MAX_VALUE
    fun consider(index: Int) {
      if (index !in rows.indices) return
      val fold = folds[rows[index].id]
      // A row folded out of sight cannot be hit.
      if (fold != null && fold.unseen) return
      val top = presentedTop(index)
      if (y < top || y >= top + slotHeight(index)) return
      val distance = abs(top - rowTop(index))
      if (best < 0 || distance < gap) { best = index; gap = distance }
    }
    // Moving and dragged rows first, then the slots around y, widened by the furthest lift.
    for (id in motions.keys) indexById[id]?.let { consider(it) }
    drag?.let { indexById[it.id]?.let(::consider) }
    val slot = floor(y / rowHeight).toInt()
    // A negative lift means rows from lower slots may have risen over y. A lift of -400 px with
    // 165 px rows gives 3, so slots up to 3+1 below are checked.
    val rise = ceil(-furthestLift() / rowHeight).toInt()
    // Out-of-range slots are rejected inside consider.
    for (i in maxOf(0, slot - 1)..(slot + rise + 1)) consider(i)
    return best
  }

  /** What the finger is over — resolved at the finger's own row, by its own layout. */
  private fun hit(x: Float, y: Float): Hit? {
    val index = rowIndexAt(y)
    if (index < 0) return null
    val row = rows[index]
    val editing = isEditing(row)
    // The row view resolves the part in its own coordinates, hence y minus its presented top. A
    // row being edited takes no taps. Without a live view, the part is chosen by kind.
    val region = if (editing) NOWHERE else live[index]?.region(x, y - presentedTop(index))
      ?: when (row.kind) {
        CarryDayRowModel.Kind.TOGGLE -> CarryDayRowView.Region(CarryDayRowView.Part.TOGGLE)
        CarryDayRowModel.Kind.BOOKMARK -> NOWHERE
        else -> CarryDayRowView.Region(CarryDayRowView.Part.SURFACE)
      }
    return Hit(index, row.id, row.kind, editing, region)
  }

  private fun handleShown(x: Float, y: Float): Boolean {
    // The drag handle is the rightmost 53 dp, and only when dragging is enabled.
    if (!display.dragEnabled || x < width - density * 53f) return false
    val index = rowIndexAt(y)
    if (index < 0) return false
    val row = rows[index]
    return row.draggable && row.kind != CarryDayRowModel.Kind.TOGGLE && !isEditing(row)
  }

  // --- CarryDayRowTouch.Host --------------------------------

  override fun touchDown(x: Float, y: Float) {
    // Any earlier highlight or dim is released before the new press.
    endPress()
    // While a drag runs, presses record nothing.
    pressed = if (drag != null) null else hit(x, y)
    val hit = pressed ?: return
    when (hit.region.part) {
      // A toggle dims to half strength over 100 ms instead of getting the tint band.
      CarryDayRowView.Part.TOGGLE -> { dimmed = hit.id; fadeRow(hit.id, 0.5f, 100f, now()) }
      CarryDayRowView.Part.NONE, CarryDayRowView.Part.LABEL -> Unit
      else -> {
        tintTop = presentedTop(hit.index)
        tintBottom = tintTop + slotHeight(hit.index)
        tint.aim(1f, 150f, now(), CarryMotion::easeOut)
        clock.start()
        invalidate()
      }
    }
  }

  override fun holdAt(x: Float, y: Float): CarryDayRowTouch.Hold {
    if (drag != null) return CarryDayRowTouch.Hold.NONE
    // The handle zone wins over the row's own hold.
    if (handleShown(x, y)) return CarryDayRowTouch.Hold.DRAG
    val hit = hit(x, y) ?: return CarryDayRowTouch.Hold.NONE
    // Toggles, rows being edited and rows a fold retains offer no hold.
    val busy = hit.kind == CarryDayRowModel.Kind.TOGGLE || hit.editing ||
      folds[hit.id]?.retained == true
    return if (busy) CarryDayRowTouch.Hold.NONE else CarryDayRowTouch.Hold.EDIT
  }

  override fun touchTap() {
    // A tap without a recorded press does nothing. The press is cleared before act so the tap
    // can't fire twice.
    val hit = pressed ?: return
    pressed = null
    endPress()
    act(hit)
  }
  override fun touchLifted() = dropPress()

  private fun dropPress() {
    pressed = null
    endPress()
  }

  /** Keeps the press highlight on its row while rows move. */
  private fun followPress() {
    val hit = pressed ?: return
    if (motions.isEmpty() && folds.isEmpty()) return
    // If the row now sits at another index, the band stays where it is.
    if (indexById[hit.id] != hit.index) return
    val top = presentedTop(hit.index)
    if (top == tintTop) return
    // Shifting both edges by the same amount keeps the band's height.
    tintBottom += top - tintTop
    tintTop = top
  }

  private fun endPress() {
    // The tint fades out over 200 ms and only restarts the clock while it is still moving.
    if (tint.target != 0f) {
      tint.aim(0f, 200f, now(), CarryMotion::easeOut)
      if (!tint.settled) clock.start()
      invalidate()
    }
    val faded = dimmed ?: return
    dimmed = null
    val index = indexById[faded]
    // Restores the row's resting strength; a row no longer listed passes null to restStrength.
    fadeRow(faded, restStrength(index?.let { rows[it] }), 100f, now())
  }

  private fun fadeRow(rowId: String, target: Float, ms: Float, now: Long) {
    val index = indexById[rowId]
    val view = if (index != null) live[index] else null
    if (index != null && view != null) {
      // A new fade starts from the last drawn strength, or 1 if the row was never drawn.
      val value = fades.getOrPut(rowId) { CarryTimedValue(drawnStrength[rowId] ?: 1f) }
      value.aim(target, ms, now)
      // A settled fade is dropped at once; a moving one needs the clock.
      if (value.settled) fades.remove(rowId) else clock.start()
      draw(index, view)
      return
    }
    // Without a view there is nothing to fade, so its state is discarded.
    fades.remove(rowId)
    drawnStrength.remove(rowId)
  }

  private fun act(hit: Hit) {
    if (hit.editing) return
    // Looks the row up again by id, because rows can move between press and tap.
    val index = indexById[hit.id] ?: return
    val row = rows[index]
    if (isEditing(row)) return
    when (hit.region.part) {
      CarryDayRowView.Part.NONE -> Unit
      CarryDayRowView.Part.LABEL -> sayRowTap(row.id, "label", -1)
      CarryDayRowView.Part.TOGGLE -> sayRowTap(row.id, "surface", -1)
      CarryDayRowView.Part.LINK -> sayRowTap(row.id, "link", hit.region.link)
      CarryDayRowView.Part.CHIP -> {
        val view = live[index] ?: return
        // With no thumbnail or no window position, nothing is reported.
        val box = thumbInWindow(view) ?: return
        val rowId = row.id
        overheard?.invoke("attachmentPress $rowId ${box.left} ${box.top} ${box.width()} ${box.height()}")
        val reactContext = context as? ReactContext ?: return
        val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
        val surfaceId = UIManagerHelper.getSurfaceId(this)
        dispatcher.dispatchEvent(
          CarryDayListEvent.attachmentPress(surfaceId, id, rowId, box.left, box.top, box.width(), box.height())
        )
      }
      CarryDayRowView.Part.CHECKBOX, CarryDayRowView.Part.SURFACE -> {
        val onCheckbox = hit.region.part == CarryDayRowView.Part.CHECKBOX
        // An editable task ticks from its checkbox always, and from its surface unless
        // tapCompletesOnCheckbox is set.
        if (row.kind == CarryDayRowModel.Kind.TASK && !row.readOnly &&
          (onCheckbox || !tapCompletesOnCheckbox)
        ) {
          tick(row.id)
          return
        }
        val isTask = row.kind == CarryDayRowModel.Kind.TASK
        // Otherwise the tap is reported, named "checkbox" only for a task's checkbox.
        sayRowTap(row.id, if (onCheckbox && isTask) "checkbox" else "surface", -1)
      }
    }
  }

  private fun sayRowTap(rowId: String, region: String, linkIndex: Int) {
    overheard?.invoke("rowTap $rowId $region $linkIndex")
    val reactContext = context as? ReactContext ?: return
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(this)
    dispatcher.dispatchEvent(CarryDayListEvent.rowTap(surfaceId, id, rowId, region, linkIndex))
  }

  /** The row's thumbnail in dp, relative to the React root view when there is one. */
  private fun thumbInWindow(view: CarryDayRowView): RectF? {
    val box = view.thumbBox() ?: return null
    if (!view.isAttachedToWindow) return null
    view.getLocationOnScreen(spot)
    var left = spot[0] + box.left
    var top = spot[1] + box.top
    var ancestor: ViewParent? = parent
    // Climbs to the nearest RootView. Without one, the box stays in screen coordinates.
    while (ancestor != null && ancestor !is RootView) ancestor = ancestor.parent
    (ancestor as? View)?.let {
      it.getLocationOnScreen(spot)
      left -= spot[0]
      top -= spot[1]
    }
    // Pixels to dp: a left of 330 px at density 2.75 becomes 120 dp.
    return RectF(left / density, top / density, (left + box.width()) / density, (top + box.height()) / density)
  }

  /** What a press landed on. */
  private class Hit(
    val index: Int,
    val id: String,
    val kind: CarryDayRowModel.Kind,
    val editing: Boolean,
    val region: CarryDayRowView.Region,
  )

  companion object {
    /** A region that takes no taps. */
    private val NOWHERE = CarryDayRowView.Region(CarryDayRowView.Part.NONE)
  }
}
