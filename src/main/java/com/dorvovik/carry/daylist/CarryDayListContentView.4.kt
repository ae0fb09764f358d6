/*
 * Lays out a virtualized list of fixed-height rows inside an enclosing scroll view, keeping only
 * rows near the visible band mounted as CarryDayRowView children. Scroll, size and layout
 * callbacks all funnel into layoutRows, which maps the band to row indices, retires rows that left
 * it and mounts new ones from a free pool. Each mounted view is configured by aim and positioned
 * by place, using shared maps of pending ticks, fades, motions and folds keyed by row id. onDraw
 * paints flash and press tints as rounded boxes, then a thin rule under the row named by ruleId.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

class CarryDayListContentView(context: Context) :
  ViewGroup(context), ViewTreeObserver.OnScrollChangedListener, View.OnLayoutChangeListener,
  CarryDayRowTouch.Host {

  private var breathing = false
  private var dimmed: String? = null
  private var drag: CarryRowDrag? = null
  private var flashBottom = 0f
  private var flashStrength = 0f
  private var flashTop = 0f
  private var handleFade: CarryTimedValue? = null
  private var pulsing = false
  private var reduceMotion = false
  private var ruleId: String? = null
  private var scrollView: ViewGroup? = null
  /**
   * Last scrollY acted on, so repeated scroll callbacks with an unchanged offset do no work.
   */
  private var seenScrollY = 0
  private var spreadRows = 0
  private var tintBottom = 0f
  private var tintTop = 0f

  private val density = resources.displayMetrics.density
  /**
   * Every slot boundary comes from this via rowTop; at density 2.0 a row is 120px.
   */
  private val rowHeight = 60f * density

  private var rows: List<CarryDayRowModel> = emptyList()
  private var display: CarryDayRowView.Display = CarryDayRowView.Display()
  private var editingId: String = ""
  private val palette = CarryDayRowPalette()
  /**
   * Row id to index, rebuilt by reindex; onDraw uses it to find the ruled row.
   */
  private val indexById = HashMap<String, Int>()

  private val rulePaint = Paint()

  private val live = HashMap<Int, CarryDayRowView>()
  /**
   * Retired views stay attached as invisible children and are reused last-in-first-out.
   */
  private val free = ArrayList<CarryDayRowView>()

  /**
   * Range and row count of the last mount pass; setting drawnCount to -1 forces the next
   * layoutRows to rebuild.
   */
  private var drawnFirst = -1
  private var drawnLast = -1
  private var drawnCount = -1

  private val tint: CarryTimedValue
  private val tintPaint: Paint
  private val tintBox: RectF
  private val pending: HashMap<String, PendingTick>
  private val runs: HashMap<String, TickRun>
  private val fades: HashMap<String, CarryTimedValue>
  private val clock: CarryDayListClock
  private val motions: HashMap<String, CarryRowMotion>
  private val ghosts: ArrayList<CarryRowGhost>
  private val folds: HashMap<String, CarryRowFold>
  /**
   * Per-slot vertical offsets; without folds it holds rows.size + 1 zeros, so lift(rows.size) for
   * the list end is valid.
   */
  private var shifts: FloatArray
  private var toggleTurn: CarryMotionValue
  private val landing: HashSet<String>
  private val badgeMark: CarryMarkMotion
  private val fillMark: CarryMarkMotion
  private var endSpring: CarrySpringValue

  internal class PendingTick(val completed: Boolean, val seq: Int)

  private class ScrollState(
    val offsetY: Int,
    val contentHeight: Int,
    val viewport: Int,
    val padTop: Int,
    val padBottom: Int,
  ) {
    /**
     * Content height minus the usable viewport, floored at 0: content 1000, viewport 600, pads 50
     * and 50 gives 1000 - 500 = 500.
     */
    val maxOffsetY: Int
      get() = max(0, contentHeight - (viewport - padTop - padBottom))
  }

  override fun onScrollChanged() {
    val scroll = scrollView
    if (scroll == null || scroll.scrollY == seenScrollY) return
    seenScrollY = scroll.scrollY
    layoutRows()
  }

  override fun onLayoutChange(
    v: View?, left: Int, top: Int, right: Int, bottom: Int,
    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
  ) {
    // Only a height change alters the visible band, so width-only changes are ignored.
    if (bottom - top != oldBottom - oldTop) layoutRows()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Takes both spec sizes as given, whatever the measure mode.
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // The scroll view must be known before visibleBand can use topInScroll.
    if (scrollView == null && isAttachedToWindow) attachToScrollView()
    for ((index, view) in live) place(view, index)
    for (ghost in ghosts) {
      // Ghosts keep their current top and bottom and are only re-laid when the width changed.
      if (ghost.view.width != width) lay(ghost.view, ghost.view.top, ghost.view.bottom)
    }
    drawnCount = -1
    layoutRows()
  }

  /**
   * Sums top offsets up the parent chain to the scroll view; returns null if the chain ends before
   * reaching it.
   */
  private fun topInScroll(): Int? {
    val scroll = scrollView ?: return null
    var sum = 0
    var at: View = this
    while (at !== scroll) {
      sum += at.top
      at = at.parent as? View ?: return null
    }
    return sum
  }

  /**
   * Returns [start, end) in this view's coordinates; without a scroll view it uses its own height
   * capped at the screen height.
   */
  private fun visibleBand(): IntArray? {
    if (!isAttachedToWindow) return null
    val scroll = scrollView ?: run {
      val h = height
      if (h <= 0) return null
      return intArrayOf(0, minOf(h, resources.displayMetrics.heightPixels))
    }
    if (scroll.height <= 0) return null
    val top = topInScroll() ?: return null
    // With scrollY 900 and this view 300px down the scroll content, the band starts at 600.
    val start = scroll.scrollY - top
    return intArrayOf(start, start + scroll.height)
  }

  private fun layoutRows(): Int {
    val band = if (rows.isEmpty()) null else visibleBand()
    if (band == null) {
      if (live.isNotEmpty()) for (index in live.keys.toIntArray()) retire(index)
      drawnCount = -1
      noteInSight(-1, -1)
      return 0
    }
    // With rowHeight 120 and band [600, 1500], first is 5 and last is ceil(12.5) - 1 = 12.
    val first = floor((band[0] / rowHeight).toDouble()).toInt()
    val last = ceil((band[1] / rowHeight).toDouble()).toInt() - 1
    noteInSight(maxOf(0, first), minOf(rows.size - 1, last))
    // Rows within `mount` of the visible band stay mounted, plus any rows still in flight.
    val hangBeyond = if (folds.isEmpty()) 0 else ceil((-furthestLift() / rowHeight).toDouble()).toInt()
    val mount = maxOf(spreadRows, minOf(12, hangBeyond)) + 2
    val from = maxOf(0, first - mount)
    val to = minOf(rows.size - 1, last + mount)
    // Returns 0 without touching views when the range and row count match the previous pass.
    if (drawnFirst == from && drawnLast == to && drawnCount == rows.size) return 0
    drawnFirst = from
    drawnLast = to
    drawnCount = rows.size
    val needed = ArrayList<Int>(maxOf(0, to - from + 1) + 2)
    for (index in from..to) needed.add(index)
    for (index in airborne()) {
      if (index < from || index > to) needed.add(index)
    }
    // Iterates a snapshot because retire removes entries from live.
    for (index in live.keys.toIntArray()) {
      if (index !in needed) retire(index)
    }
    var mounted = 0
    for (index in needed) {
      if (index !in live) {
        val view = if (free.isEmpty()) makeRowView() else free.removeAt(free.size - 1)
        live[index] = view
        // Content is configured before the view is measured and laid out in its slot.
        aim(view, index)
        place(view, index)
        draw(index, view)
        view.visibility = VISIBLE
        mounted++
      }
    }
    // Counts only views newly mounted in this pass.
    return mounted
  }

  /**
   * Each boundary is rounded on its own, so slot heights can differ by a pixel: at rowHeight 52.5,
   * rowTop(1) is 53 and rowTop(2) is 105.
   */
  fun rowTop(index: Int): Int = (index * rowHeight).roundToInt()

  private fun place(view: CarryDayRowView, index: Int) {
    lay(view, rowTop(index), rowTop(index + 1))
  }

  private fun lay(view: CarryDayRowView, top: Int, bottom: Int) {
    // Re-measures only when the size actually changed.
    if (view.width != width || view.height != bottom - top) {
      view.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY),
      )
    }
    view.layout(0, top, width, bottom)
  }

  private fun makeRowView(): CarryDayRowView {
    val view = CarryDayRowView(context)
    // addViewInLayout adds the child without requesting another layout pass, since this runs
    // during layout.
    addViewInLayout(view, -1, generateDefaultLayoutParams(), true)
    return view
  }

  private fun retire(index: Int) {
    val view = live.remove(index) ?: return
    recycle(view)
  }

  /**
   * Clears every transform so a reused view starts untouched wherever it is next placed.
   */
  private fun recycle(view: CarryDayRowView) {
    view.visibility = INVISIBLE
    view.alpha = 1f
    view.translationY = 0f
    view.scaleX = 1f
    view.scaleY = 1f
    view.translationZ = 0f
    view.rest()
    free.add(view)
  }

  /**
   * A pending tick for the row's id overrides its completed state in what is shown.
   */
  private fun shown(row: CarryDayRowModel): CarryDayRowModel {
    val tick = pending[row.id] ?: return row
    return row.ticked(tick.completed)
  }

  private fun isEditing(row: CarryDayRowModel) = editingId.isNotEmpty() && row.id == editingId

  private fun restStrength(row: CarryDayRowModel?): Float =
    if (row != null && isEditing(row)) 0.4f else 1f

  /**
   * A running fade wins, then the dimmed row at 0.5, then 0.4 while editing or 1 otherwise.
   */
  private fun strength(row: CarryDayRowModel): Float =
    fades[row.id]?.value ?: if (dimmed == row.id) 0.5f else restStrength(row)

  private fun aim(view: CarryDayRowView, index: Int) {
    val row = shown(rows[index])
    view.configure(row, palette, display, isEditing(row))
    view.tick = runs[row.id]?.frame(now())
    // Falls back to 0.6 opacity when there is no handle fade.
    view.handleOpacity = handleFade?.value ?: 0.6f
    view.setMarks(badgeMark.progress.value, fillMark.progress.value, reduceMotion)
    if (row.kind == CarryDayRowModel.Kind.TOGGLE) view.chevronTurn = toggleTurn.value
    // setPulse reports a Boolean; when it is true while pulsing, breathing is set and the clock
    // started.
    if (view.setPulse(if (pulsing) pulseAt(now()) else 0f) && pulsing) {
      breathing = true
      clock.start()
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val inset = (10f * density).roundToInt().toFloat()
    // The flash is drawn first, so the press tint paints over it where they overlap.
    if (flashStrength > 0f && flashBottom > flashTop) {
      tintBox.set(inset, flashTop, max(inset, width - inset), flashBottom)
      tintPaint.color = fadedColor(palette.flash, flashStrength)
      // The radius is capped at half the box height so short boxes stay fully rounded.
      val radius = minOf(CarryDayRowGeometry.rowRadius() * density, tintBox.height() / 2f)
      canvas.drawRoundRect(tintBox, radius, radius, tintPaint)
    }
    if (tint.value > 0f && tintBottom > tintTop) {
      tintBox.set(inset, tintTop, max(inset, width - inset), tintBottom)
      tintPaint.color = fadedColor(palette.pressTint, tint.value)
      val radius = minOf(CarryDayRowGeometry.rowRadius() * density, tintBox.height() / 2f)
      canvas.drawRoundRect(tintBox, radius, radius, tintPaint)
    }
    val keep = ruleId ?: return
    val index = indexById[keep] ?: return
    // At least one pixel thick at any density.
    val thickness = maxOf(1, (0.4f * density).roundToInt()).toFloat()
    val left = (10f * density).roundToInt().toFloat()
    val right = max(left, width - left)
    // In these cases the rule sits at the row's slot top instead of its animated position.
    val settled = drag?.id == keep || keep in landing || motions[keep]?.spring === CarryDayListDrag.spring
    val top = if (settled) rowTop(index).toFloat() else presentedTop(index)
    // The rule ends at the bottom edge of the slot and extends upward by its thickness.
    val y = top + slotHeight(index)
    rulePaint.color = palette.rule
    canvas.drawRect(left, y - thickness, right, y, rulePaint)
  }

  private fun slotHeight(index: Int): Int = rowTop(index + 1) - rowTop(index)

  private fun presentedTop(index: Int): Float {
    // Indices outside the rows get their plain slot top.
    if (index < 0 || index >= rows.size) return rowTop(index).toFloat()
    val active = drag?.takeIf { it.id == rows[index].id }
    // A row under an active drag follows the drag's top.
    if (active != null) return active.top
    val base = rowTop(index).toFloat()
    val motion = motions[rows[index].id]
    val settle = motion?.offset?.value ?: 0f
    return base + settle + lift(index)
  }

  /**
   * Indices past the shifts array lift by 0.
   */
  private fun lift(index: Int): Float = shifts.getOrElse(index) { 0f }

  /**
   * Returns the most negative shift, or 0 when none is negative.
   */
  private fun furthestLift(): Float {
    var lowest = 0f
    for (shift in shifts) if (shift < lowest) lowest = shift
    return lowest
  }

  /**
   * The list end includes its lift plus the end spring's value.
   */
  private fun presentedEnd(): Float = rowTop(rows.size) + lift(rows.size) + endSpring.value

  private fun reindex() {
    indexById.clear()
    for (i in rows.indices) indexById[rows[i].id] = i
  }

  private fun refreshShifts() {
    if (folds.isEmpty()) {
      shifts = FloatArray(rows.size + 1)
      return
    }
    // Rows without a fold keep a gap of -1 and are not marked as staying.
    val gaps = FloatArray(rows.size) { -1f }
    val staying = BooleanArray(rows.size)
    for (i in rows.indices) {
      val fold = folds[rows[i].id]
      if (fold != null) {
        gaps[i] = fold.gap.value
        staying[i] = fold.inPlace
      }
    }
    shifts = CarryDayListFolds.shifts(gaps, staying, rowHeight)
  }

  /**
   * Prefers the supplied scroll state and falls back to the live visibleBand when it or the scroll
   * offset is unavailable.
   */
  private fun sightedBand(state: ScrollState?): FloatArray? {
    val top = topInScroll()
    if (state != null && top != null && state.viewport > 0) {
      return floatArrayOf(
        (state.offsetY - top).toFloat(),
        (state.offsetY - top + state.viewport).toFloat(),
      )
    }
    val band = visibleBand() ?: return null
    return floatArrayOf(band[0].toFloat(), band[1].toFloat())
  }

  /**
   * A row spanning [top, top + rowHeight) counts when it overlaps the band; a null band means not
   * in sight.
   */
  private fun isInSight(top: Float, band: FloatArray?) =
    band != null && top + rowHeight > band[0] && top < band[1]

}
