/*
 * Draws one calendar year, a title and twelve month grids, inside a single View and reports which
 * month is tapped. Setters change fields and raise `stale`. `commit()` refreshes accessibility and
 * asks for a redraw. `settle()` then runs `arrange()` lazily, on draw or on any query, and fills
 * flat arrays of positions and inks that `onDraw` replays without measuring again. Touches go to
 * `CarryYearTouch`, which calls back into hit testing and the press and release handlers. Those
 * drive one spring per month, stepped by a frame clock. Taps and accessibility click actions both
 * end in `pressMonth`, which notifies `overheard` and emits a React event.
 */
package com.dorvovik.carry.yearview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.icu.text.DateFormatSymbols
import android.os.Bundle
import android.os.SystemClock
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.dorvovik.carry.daylist.CarryDayListClock
import com.dorvovik.carry.daylist.CarryMotion
import com.dorvovik.carry.daylist.CarrySpringValue
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * One View for one whole year: the year title and twelve month grids,
 * arranged once per change and replayed on every draw.
 */
class CarryYearView : View {
  /**
   * Defaults to the current year, read from a default-zone calendar when the view is built.
   */
  private var year = GregorianCalendar().get(Calendar.YEAR)
  /**
   * Epoch milliseconds that decide which year, month and day count as today; they are read through
   * a proleptic calendar in the default time zone during arrangement.
   */
  private var todayMillis = System.currentTimeMillis()
  private var highlightCurrentMonth = true
  private var highlightCurrentDay = true
  private var dayInk = Color.BLACK
  private var todayInk = Color.WHITE
  private var todayFill = SYSTEM_RED
  private var currentMonthInk = SYSTEM_RED
  /** 0=Sunday … 6=Saturday. */
  private var firstDayOfWeek = 0
  /** null = names come from the device locale. */
  private var monthNames: List<String>? = null
  private var monthLabels: List<String>? = null

  /**
   * Starts true so the first `settle()` arranges. Every real prop change or resize sets it, and
   * only `settle()` clears it.
   */
  private var stale = true
  private val density = resources.displayMetrics.density

  /** The year title. */
  private val yearPaint = textPaint()
  /** Monospaced month names, tracked by 0.5dp. */
  private val monthPaint = textPaint()
  /** Monospaced day numbers, tabular figures. */
  private val dayPaint = textPaint()
  /**
   * Its colour is set to `todayFill` just before the disc is drawn.
   */
  private val discPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

  // --- the arranged result: everything draw needs, computed once. ---

  private var arranged = false
  private var yearText = ""
  private var yearX = 0f
  private var yearBaseline = 0f
  private var tileWidth = 0f
  private var tileHeight = 0f
  /**
   * Top-left corner of each month tile in view pixels, copied from the lattice during arrangement.
   */
  private val tileLeft = FloatArray(12)
  private val tileTop = FloatArray(12)
  private var monthBaseline = 0f
  private val monthText = Array(12) { "" }
  private val monthInk = IntArray(12)
  private val dayCount = IntArray(12)
  /**
   * Flat per-day arrays indexed by `m * MAX_DAYS + i`, so March 5th (m=2, i=4) sits at 66. Only
   * the first `dayCount[m]` slots of each month are written, and positions are relative to the
   * tile's corner.
   */
  private val dayX = FloatArray(12 * MAX_DAYS)
  private val dayBaseline = FloatArray(12 * MAX_DAYS)
  /**
   * Both stay -1 unless the arranged year holds today and day highlighting is on; drawing checks
   * `todayMonth` alone.
   */
  private var todayMonth = -1
  private var todayIndex = -1
  /**
   * The today disc in tile-local coordinates; `todayDisc()` shifts it into view coordinates.
   */
  private val disc = RectF()
  private var discRadius = 0f

  /** Observer of month presses; null when nobody listens. */
  var overheard: ((String) -> Unit)? = null

  // --- the press feedback. ---

  private val touch = CarryYearTouch(this, object : CarryYearTouch.Host {
    // The touch helper finds months with the same half-open tile test used by accessibility.
    override fun monthAt(x: Float, y: Float) = this@CarryYearView.monthAt(x, y)
    override fun pressed(month: Int) = press(month)
    override fun letGo(month: Int) = this@CarryYearView.letGo(month)
    // A completed tap is reported exactly like an accessibility click.
    override fun tapped(month: Int) = pressMonth(month)
  })
  /** Each month's press-state — 0 at rest, 1 under the finger. */
  private val presses = arrayOfNulls<CarrySpringValue>(12)
  /**
   * The clock calls `advance` with frame time in nanoseconds until stopped.
   */
  private val clock = CarryDayListClock { advance(it) }
  /**
   * Frame time of the last advance; `now()` never returns less, so a release spring never starts
   * behind the clock.
   */
  private var lastFrame = 0L

  /** A virtual accessibility tree: the year title and one node per month. */
  private val accessibility: Spoken = Spoken()

  /**
   * The delegate has to be installed before hover or node queries arrive. The view itself is not
   * focusable, only its virtual nodes are.
   */
  constructor(context: Context) : super(context) {
    ViewCompat.setAccessibilityDelegate(this, accessibility)
    isFocusable = false
  }

  // Props: each marks the view stale only on a real change.

  fun setYear(value: Int) {
    if (value == year) return
    year = value
    stale = true
  }

  fun setTodayTimestamp(ms: Double) {
    // Zero or negative timestamps are ignored, so they keep the previous today. Any fractional
    // milliseconds are truncated.
    if (ms <= 0) return
    val epoch = ms.toLong()
    if (epoch == todayMillis) return
    todayMillis = epoch
    stale = true
  }

  fun setHighlightCurrentMonth(value: Boolean) {
    if (value == highlightCurrentMonth) return
    highlightCurrentMonth = value
    stale = true
  }

  fun setHighlightCurrentDay(value: Boolean) {
    if (value == highlightCurrentDay) return
    highlightCurrentDay = value
    stale = true
  }

  /**
   * Null or empty strings leave the colour as it is. Unparseable text becomes black through
   * `parseColor` and then counts as a change.
   */
  fun setDayInk(hex: String?) { if (!hex.isNullOrEmpty()) wear(hex, dayInk) { dayInk = it } }
  fun setTodayInk(hex: String?) { if (!hex.isNullOrEmpty()) wear(hex, todayInk) { todayInk = it } }
  fun setTodayFill(hex: String?) { if (!hex.isNullOrEmpty()) wear(hex, todayFill) { todayFill = it } }
  fun setCurrentMonthInk(hex: String?) { if (!hex.isNullOrEmpty()) wear(hex, currentMonthInk) { currentMonthInk = it } }

  /**
   * Only a parsed value that differs from the current one is stored, so sending the same colour
   * twice does not re-arrange.
   */
  private inline fun wear(hex: String, now: Int, set: (Int) -> Unit) {
    val next = parseColor(hex)
    if (next == now) return
    set(next)
    stale = true
  }

  /** Day of week, 0=Sunday … 6=Saturday, taken modulo 7. */
  fun setFirstDayOfWeek(value: Int) {
    // Folds any integer into 0..6, including negatives: -1 gives ((-1 % 7) + 7) % 7 = 6, Saturday,
    // and 8 gives 1.
    val normal = ((value % 7) + 7) % 7
    if (normal == firstDayOfWeek) return
    firstDayOfWeek = normal
    stale = true
  }

  fun setMonthNames(names: List<String>?) {
    // A list that does not hold exactly 12 entries counts as null, which falls back to device
    // names. The comparison is structural, so an equal new list changes nothing.
    val next = names?.takeIf { it.size == 12 }
    if (next == monthNames) return
    monthNames = next
    stale = true
  }

  fun setMonthLabels(labels: List<String>?) {
    // Same 12-entry rule as the names, but it feeds only `spokenMonth`.
    val next = labels?.takeIf { it.size == 12 }
    if (next == monthLabels) return
    monthLabels = next
    // Spoken only: a label change does not re-run the arrangement.
    spokenStale = true
  }

  private var spokenStale = false

  /** Flushes prop changes: refreshes the accessibility tree and redraws. */
  fun commit() {
    // Accessibility nodes are rebuilt for either kind of change. Only a layout-affecting change
    // redraws, and the draw itself re-arranges.
    if (stale || spokenStale) { spokenStale = false; accessibility.invalidateRoot() }
    if (stale) invalidate()
  }

  /** Whether props changed since the last arrangement. */
  val isStale: Boolean get() = stale

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The lattice and every cached position depend on width and height.
    stale = true
  }

  /**
   * The arrange phase: paint laid out once into positions draw() can
   * replay every frame. Runs on draw as well as on queries.
   */
  private fun settle() {
    if (!stale) return
    // Cleared before arranging, so a zero-size attempt leaves `arranged` false until a later
    // resize or prop change raises `stale` again.
    stale = false
    arranged = arrange()
  }

  private fun arrange(): Boolean {
    val w = width.toFloat()
    val h = height.toFloat()
    // With no area there is nothing to place, so draw, hit tests and queries all bail out.
    if (w <= 0 || h <= 0) return false

    // The lattice turns size and density into tile corners, tile size and the top of the content
    // band.
    val g = CarryYearViewGeometry.Lattice(w, h, density)
    val cal = gregorian()
    cal.timeInMillis = todayMillis
    val curYear = cal.get(Calendar.YEAR)
    val curMonth = cal.get(Calendar.MONTH)
    // Today is decided once per arrangement, so a date change is only seen after a new timestamp,
    // prop or size arrives.
    val curDay = cal.get(Calendar.DAY_OF_MONTH)

    // The year is inked like the current month when it is this year.
    wear(yearPaint, CarryYearViewType.year(context),
      fontPx(CarryYearViewGeometry.kYearFontSize), if (year == curYear) currentMonthInk else dayInk)
    yearText = year.toString()
    // The title sits 10dp from the left. Its baseline centres the line box in a 50dp band that
    // starts at the lattice's content top.
    yearX = CarryYearViewGeometry.snap(CarryYearViewGeometry.kHorizontalMargin * density)
    yearBaseline = baselineIn(yearPaint, g.contentTop, CarryYearViewGeometry.kYearLabelHeight * density)

    tileWidth = g.monthWidth
    tileHeight = g.monthHeight
    for (m in 0 until 12) {
      tileLeft[m] = g.tileLeft(m)
      tileTop[m] = g.tileTop(m)
    }

    wearMono(monthPaint, CarryYearViewType.month(context),
      fontPx(CarryYearViewGeometry.kMonthFontSize), density * CarryYearViewGeometry.kMonthKern)
    // The month name's baseline is relative to the tile top, centred in a 20dp strip.
    monthBaseline = baselineIn(monthPaint, 0f, CarryYearViewGeometry.kMonthHeaderHeight * density)

    // Without names from the caller, the device's short month names, lowercased.
    val months = monthNames ?: deviceMonthNames()

    wearMono(dayPaint, CarryYearViewType.day(context), fontPx(CarryYearViewGeometry.kDayFontSize), 0f)
    val cellW = tileWidth / 7f
    val gridTop = CarryYearViewGeometry.kCalendarTopOffset * density
    // Seven columns and six rows fill the tile below a 25dp header. For a 140×200px tile at
    // density 2, cellW = 20, gridTop = 50 and cellH = 25.
    val cellH = (tileHeight - gridTop) / CarryYearViewGeometry.WEEKS
    // Vertical offset that centres a day's line box in its cell; the ascent is subtracted later to
    // reach the baseline.
    val dayBase = (cellH - lineHeight(dayPaint)) / 2f
    val ascent = dayPaint.fontMetricsInt.ascent
    // The disc is 80% of the shorter cell side, so the 20×25 cells above give a 16px disc with
    // radius 8.
    val discSize = (minOf(cellW, cellH) * CarryYearViewGeometry.kTodayCircle)
    discRadius = discSize / 2f

    todayMonth = -1
    // Reset before the scan so that a year without today leaves no stale disc.
    todayIndex = -1
    val scratch = gregorian()
    for (m in 0 until 12) {
      val current = highlightCurrentMonth && year == curYear && m == curMonth
      monthText[m] = months[m]
      monthInk[m] = if (current) currentMonthInk else dayInk

      // `start` is the column of the 1st. Day i then sits at pos = start + i, in column pos % 7
      // and row pos / 7. If the month starts at column 3, day 10 (i=9) has pos 12, giving column 5
      // and row 1. The largest pos is 6 + 30 = 36, row 5, so six rows are enough.
      val start = monthStart(scratch, year, m, firstDayOfWeek).first
      dayCount[m] = monthStart(scratch, year, m, firstDayOfWeek).second
      for (i in 0 until dayCount[m]) {
        val pos = start + i
        val x = CarryYearViewGeometry.snap((pos % 7) * cellW)
        val y = CarryYearViewGeometry.snap(gridTop + (pos / 7) * cellH)
        val text = DAY_TEXT[i]
        val base = m * MAX_DAYS + i
        // Each number is centred horizontally on its own measured width, so narrow and wide
        // numbers share a common centre line.
        dayX[base] = x + CarryYearViewGeometry.snap((cellW - dayPaint.measureText(text)) / 2f)
        // Subtracting the ascent, which is negative, moves from the top of the line box down to
        // the baseline.
        dayBaseline[base] = y + CarryYearViewGeometry.snap(dayBase) - ascent

        if (highlightCurrentDay && year == curYear && m == curMonth && i + 1 == curDay) {
          todayMonth = m
          todayIndex = i
          // The disc is centred in today's cell using the same snapped cell corner as the number.
          val dx = x + CarryYearViewGeometry.snap((cellW - discSize) / 2f)
          val dy = y + CarryYearViewGeometry.snap((cellH - discSize) / 2f)
          disc.set(dx, dy, dx + discSize, dy + discSize)
        }
      }
    }
    return true
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Arranges here if anything changed, so the first draw after `commit()` picks up new props.
    settle()
    if (!arranged) return
    canvas.drawText(yearText, yearX, yearBaseline, yearPaint)
    for (m in 0 until 12) drawTile(canvas, m)
  }

  private fun drawTile(canvas: Canvas, m: Int) {
    // Translation, scale and the optional layer are all undone by `restoreToCount`, so each tile
    // starts from the view's own coordinates.
    val save = canvas.save()
    canvas.translate(tileLeft[m], tileTop[m])
    val pressed = pressOf(m)
    // An untouched tile is drawn straight onto the canvas, with no layer and no transform.
    if (pressed != 0f) {
      val alpha = pressAlpha(pressed)
      // The layer is skipped at full opacity: there is nothing to composite.
      if (alpha < 1f) {
        // The layer is opened before scaling, so it covers the whole unscaled tile and fades the
        // scaled contents as one unit.
        canvas.saveLayerAlpha(0f, 0f, tileWidth, tileHeight,
          (alpha * 255f).roundToInt())
      }
      val scale = pressScale(pressed)
      // Scaling about the tile's centre makes a pressed month shrink toward its middle.
      canvas.scale(scale, scale, tileWidth / 2f, tileHeight / 2f)
    }

    monthPaint.color = monthInk[m]
    canvas.drawText(monthText[m], 0f, monthBaseline, monthPaint)

    // The disc is drawn before the numbers so that today's number lands on top of it.
    if (m == todayMonth) {
      discPaint.color = todayFill
      canvas.drawRoundRect(disc, discRadius, discRadius, discPaint)
    }

    val base = m * MAX_DAYS
    for (i in 0 until dayCount[m]) {
      dayPaint.color = if (m == todayMonth && i == todayIndex) todayInk else dayInk
      canvas.drawText(DAY_TEXT[i], dayX[base + i], dayBaseline[base + i], dayPaint)
    }
    canvas.restoreToCount(save)
  }

  // --- Touch -------------------------------------------------------------

  /** Touch handling lives in [CarryYearTouch]; this View forwards to it. */
  override fun onTouchEvent(event: MotionEvent): Boolean = touch.onTouchEvent(event)

  /**
   * A month with no spring reads as fully at rest.
   */
  private fun pressOf(month: Int): Float = presses[month]?.value ?: 0f

  /** Scale 1 at rest down to 0.95 when fully pressed. */
  private fun pressScale(pressed: Float): Float = 1f - pressed * (1f - CarryYearViewGeometry.kPressScale)

  /** Alpha 1 at rest down to 0.6 when fully pressed. */
  private fun pressAlpha(pressed: Float): Float = (1f - pressed * (1f - CarryYearViewGeometry.kPressOpacity)).coerceIn(0f, 1f)

  /**
   * A press replaces any running release spring for the month with a new one at 1 and redraws. No
   * clock is started here.
   */
  private fun press(month: Int) {
    presses[month] = CarrySpringValue(1f)
    invalidate()
  }

  private fun letGo(month: Int) {
    // A release without a recorded press does nothing.
    val spring = presses[month] ?: return
    // The spring carries the current value back to 0, so a release does not jump.
    presses[month] = CarrySpringValue.from(spring.value, 0f, now())
    // A detached view gets no frames, so the release is landed at once instead of animated.
    if (isAttachedToWindow) clock.start() else land()
  }

  /** One frame for every pressed month at once. */
  internal fun advance(nowNanos: Long) {
    lastFrame = nowNanos
    var moving = false
    for (m in 0 until 12) {
      val spring = presses[m] ?: continue
      spring.advance(nowNanos, CarryMotion.snappy, rest = PRESS_REST)
      // A spring that has settled at 0 is dropped, so the tile draws untransformed again. A spring
      // settled elsewhere is kept without keeping the clock running. Once nothing is moving, the
      // clock stops after this frame.
      if (spring.settled && spring.value == 0f) presses[m] = null
      else if (!spring.settled) moving = true
    }
    invalidate()
    if (!moving) clock.stop()
  }

  /** Stops the clock and drops the months released back to rest. */
  private fun land() {
    // Only springs heading to 0 are dropped. A month still held keeps its pressed look.
    clock.stop()
    for (m in 0 until 12) {
      if (presses[m]?.target == 0f) presses[m] = null
    }
    invalidate()
  }

  /** Monotonic nanoseconds, never behind the last frame. */
  private fun now(): Long = maxOf(
    SystemClock.uptimeMillis() * 1_000_000L,
    lastFrame,
  )

  /**
   * Cancelling the gesture first stops a release callback from arriving after the springs have
   * landed.
   */
  override fun onDetachedFromWindow() {
    // Drop any gesture in flight and land the springs.
    touch.cancel()
    land()
    super.onDetachedFromWindow()
  }

  /**
   * Bounds are half-open, so a point on an edge shared by two tiles belongs to only one of them.
   * The result is -1 outside every tile or before any arrangement.
   */
  fun monthAt(x: Float, y: Float): Int {
    // A gesture can arrive before the first draw.
    settle()
    if (!arranged) return -1
    for (m in 0 until 12) {
      if (x >= tileLeft[m] && x < tileLeft[m] + tileWidth &&
          y >= tileTop[m] && y < tileTop[m] + tileHeight) return m
    }
    return -1
  }

  fun pressLook(month: Int): Pair<Float, Float> {
    // Returns the scale and alpha a month would be drawn with right now; half pressed (0.5) gives
    // 0.975 and 0.8.
    val pressed = pressOf(month)
    return pressScale(pressed) to pressAlpha(pressed)
  }

  // --- Accessibility -----------------------------------------------------

  override fun dispatchHoverEvent(event: MotionEvent): Boolean =
    accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

  // Rects of the arranged layout, in view pixels.

  fun tileFrame(month: Int): RectF? {
    // Allocates a new rect on each call, in view pixels.
    settle()
    if (!arranged) return null
    val left = tileLeft[month]
    val top = tileTop[month]
    return RectF(left, top, left + tileWidth, top + tileHeight)
  }

  /** Today's disc in view coordinates. */
  fun todayDisc(): RectF? {
    // Null when there is no layout or today is not shown in this year.
    settle()
    if (!arranged || todayMonth < 0) return null
    return RectF(disc).apply {
      offset(tileLeft[todayMonth], tileTop[todayMonth])
    }
  }

  // A month's text and ink, and the ink of the year title.

  fun monthLabel(month: Int): Pair<String, Int> {
    // Returns whatever the last arrangement stored; before any arrangement this is empty text and
    // 0 ink.
    settle()
    return monthText[month] to monthInk[month]
  }

  /**
   * The title ink is chosen during arrangement, so reading it settles first.
   */
  fun yearInk(): Int {
    settle()
    return yearPaint.color
  }

  /** A month's centre in window coordinates, in dp. */
  fun monthCentreInWindow(month: Int): PointF? {
    // Null until the view has a layout, which makes `pressMonth` a no-op then.
    val frame = tileFrame(month) ?: return null
    val at = IntArray(2)
    getLocationInWindow(at)
    // Window pixels are converted to dp: a view at (0,100)px with a tile centre of (70,150) at
    // density 2 gives (35,125).
    return PointF(
      (at[0] + frame.centerX()) / density,
      (at[1] + frame.centerY()) / density,
    )
  }

  /** Reports a month press to the observer and as a React event. */
  fun pressMonth(month: Int) {
    // The observer is called before the React check, so it is notified even outside a React
    // context.
    val point = monthCentreInWindow(month) ?: return
    overheard?.invoke("monthPress $month $year ${point.x} ${point.y}")
    val react = context as? ReactContext ?: return
    val dispatcher =
      UIManagerHelper.getEventDispatcher(react) ?: return
    // The event carries the month index (0-based), the year, and the tile centre in window dp.
    dispatcher.dispatchEvent(
      CarryYearViewEvent.monthPress(
        UIManagerHelper.getSurfaceId(this), id,
        month, year, point.x.toDouble(), point.y.toDouble(),
      )
    )
  }

  // --- Type ----------------------------------------------------------------

  private fun textPaint() = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    // Every paint is anti-aliased with subpixel and linear text; size, face and ink are applied
    // later.
    isSubpixelText = true
    isLinearText = true
  }

  /**
   * Spacing and font features are reset on every call so that a paint reused for plain text keeps
   * nothing from an earlier mono setup.
   */
  private fun wear(paint: TextPaint, face: Typeface, sizePx: Float, ink: Int) {
    paint.typeface = face
    paint.textSize = sizePx
    paint.color = ink
    paint.letterSpacing = 0f
    paint.fontFeatureSettings = null
  }

  /**
   * Monospaced text with tabular figures, keeping the paint's colour.
   * The tracking arrives in pixels and a TextPaint takes it as a
   * multiple of the size, so it is divided by the size.
   */
  private fun wearMono(paint: TextPaint, face: Typeface, sizePx: Float, trackingPx: Float) {
    // The ink is left alone because month and day colours are assigned per tile while drawing. At
    // density 2, 0.5dp of tracking is 1px on a 26px font, so letterSpacing is about 0.0385.
    wear(paint, face, sizePx, paint.color)
    // A zero size would make the division meaningless, so tracking falls back to none.
    paint.letterSpacing = if (sizePx > 0f) trackingPx / sizePx else 0f
    paint.fontFeatureSettings = "'tnum'"
  }

  /** Design dp → whole device pixels, rounded up. */
  private fun fontPx(sizeDp: Float): Float = ceil(sizeDp * density)

  /**
   * The ascent is negative, so this difference is the full line height in pixels.
   */
  private fun lineHeight(paint: TextPaint): Int {
    val fm = paint.fontMetricsInt
    return fm.descent - fm.ascent
  }

  /** Centre [paint]'s line box in a box of [boxHeight] at [boxTop]. */
  private fun baselineIn(paint: TextPaint, boxTop: Float, boxHeight: Float): Float {
    // With a 100px box, a 40px line and an ascent of -32, the baseline sits at boxTop + 30 + 32 =
    // boxTop + 62.
    return boxTop + CarryYearViewGeometry.snap((boxHeight - lineHeight(paint)) / 2f) -
      paint.fontMetricsInt.ascent
  }

  /**
   * Virtual ids 0–11 are the months, `YEAR_NODE` is the title, and everything else falls to the
   * host.
   */
  private inner class Spoken : ExploreByTouchHelper(this@CarryYearView) {
    override fun getVirtualViewAt(x: Float, y: Float): Int {
      // `monthAt` arranges first, so the `arranged` check below already reflects the current size.
      val month = monthAt(x, y)
      if (month >= 0) return month
      // Outside the tiles, the year title still has its own box.
      return if (arranged && yearBox().contains(x.toInt(), y.toInt()))
        YEAR_NODE else HOST_ID
    }

    /**
     * Nothing is listed before the first arrangement, so no node is built from unfilled arrays.
     */
    override fun getVisibleVirtualViews(out: MutableList<Int>) {
      settle()
      if (!arranged) return
      // The title first, then the months.
      out.add(YEAR_NODE)
      for (month in 0 until 12) out.add(month)
    }

    override fun onPopulateNodeForVirtualView(
      virtualViewId: Int,
      node: AccessibilityNodeInfoCompat
    ) {
      settle()
      // Before the layout exists, a node gets an empty description and a 1×1 box.
      if (!arranged) {
        node.contentDescription = ""
        node.setBoundsInParent(Rect(0, 0, 1, 1))
        return
      }
      if (virtualViewId == YEAR_NODE) {
        // The year title is spoken as a heading.
        node.text = year.toString()
        node.isHeading = true
        node.setBoundsInParent(yearBox())
        return
      }
      // Each month is a button.
      node.contentDescription = spokenMonth(virtualViewId)
      // Reported with the platform button class so that services announce the month as a button.
      node.className = "android.widget.Button"
      node.setBoundsInParent(Rect(
        tileLeft[virtualViewId].roundToInt(),
        tileTop[virtualViewId].roundToInt(),
        (tileLeft[virtualViewId] + tileWidth).roundToInt(),
        (tileTop[virtualViewId] + tileHeight).roundToInt()))
      node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
      node.isClickable = true
    }

    override fun onPerformActionForVirtualView(
      virtualViewId: Int, action: Int, arguments: Bundle?
    ): Boolean {
      // Only months answer clicks. The title node and unknown actions return false.
      if (virtualViewId in 0..11 && action == AccessibilityNodeInfo.ACTION_CLICK) {
        pressMonth(virtualViewId)
        return true
      }
      return false
    }
  }

  /** What one month is spoken as: its label and the year. */
  fun spokenMonth(month: Int): String {
    // Spoken names differ from drawn ones: without labels, the locale's full standalone names are
    // used, while the drawn text falls back to short lowercase names.
    val name = monthLabels?.get(month) ?: deviceMonthLabels()[month]
    return "$name $year"
  }

  private fun deviceMonthLabels(): List<String> {
    val months = DateFormatSymbols.getInstance(Locale.getDefault())
      .getMonths(DateFormatSymbols.STANDALONE, DateFormatSymbols.WIDE)
    return months.take(12)
  }

  /** The year title's box. */
  private fun yearBox(): Rect {
    // Built from the same lattice and 50dp band as the title baseline, so the spoken box matches
    // the drawn title. Width is at least 1.
    val g = CarryYearViewGeometry.Lattice(width.toFloat(), height.toFloat(), density)
    val top = g.contentTop.roundToInt()
    return Rect(0, top, maxOf(1, width), (CarryYearViewGeometry.kYearLabelHeight * density).roundToInt() + top)
  }

  // Reads and drives the virtual tree through the view's own provider.
  fun spokenNode(virtualViewId: Int): AccessibilityNodeInfoCompat? =
    accessibilityNodeProvider?.createAccessibilityNodeInfo(virtualViewId)
      ?.let { AccessibilityNodeInfoCompat.wrap(it) }

  /**
   * Returns false when the view exposes no provider.
   */
  fun performSpoken(virtualViewId: Int, action: Int): Boolean =
    accessibilityNodeProvider?.performAction(virtualViewId, action, null) ?: false

  /**
   * Helpers shared by arrangement and by callers that need the grid math without a view.
   */
  companion object {
    /** The default today fill and current-month ink. */
    private val SYSTEM_RED = Color.rgb(255, 59, 48)

    /** No month has more than 31 days. */
    private const val MAX_DAYS = 31

    /**
     * One past the last month index, so the title's id never collides with a month.
     */
    const val YEAR_NODE = 12

    /** A spring at this far from rest has landed. */
    private const val PRESS_REST = 0.001f

    /** A proleptic Gregorian calendar. */
    private fun gregorian(): GregorianCalendar {
      val calendar = GregorianCalendar()
      calendar.gregorianChange = Date(Long.MIN_VALUE)
      return calendar
    }

    /** The grid column of a month's first day, and the month's day count. */
    fun monthStart(
      calendar: GregorianCalendar = gregorian(),
      year: Int,
      month: Int,
      firstDayOfWeek: Int,
    ): Pair<Int, Int> {
      // Clearing first drops time-of-day fields, so the calendar lands on the 1st of the 0-based
      // month.
      calendar.clear()
      calendar.set(year, month, 1)
      // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 puts it on the same 0..6 scale as
      // `firstDayOfWeek`. A month starting on Tuesday (3) with a Monday-first week (1) gives (3 -
      // 1 - 1 + 7) % 7 = 1, the second column. Adding 7 keeps the value non-negative.
      return (calendar.get(Calendar.DAY_OF_WEEK) - 1 - firstDayOfWeek + 7) % 7 to
        calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private fun deviceMonthNames(): List<String> {
      // `java.text` short month arrays hold a thirteenth entry, which `take(12)` drops.
      val shortMonths = java.text.DateFormatSymbols.getInstance(Locale.getDefault()).shortMonths
      return shortMonths.take(12).map { it.lowercase(Locale.ROOT) }
    }

    /** Parses `#RRGGBB` or `#RRGGBBAA`; black when unreadable. */
    fun parseColor(text: String): Int {
      val body = text.trim().removePrefix("#")
      // Surrounding whitespace and a single leading hash are removed first. Anything that is not
      // hex gives black.
      val value = body.toLongOrNull(16) ?: return Color.BLACK
      // Only 6 or 8 digits are accepted. The 8-digit form keeps alpha in the low byte: "#FF000080"
      // gives alpha 0x80 with red 0xFF.
      return when (body.length) {
        6 -> Color.rgb(
          ((value shr 16) and 0xFF).toInt(),
          ((value shr 8) and 0xFF).toInt(),
          (value and 0xFF).toInt())
        8 -> Color.argb(
          (value and 0xFF).toInt(),
          ((value shr 24) and 0xFF).toInt(),
          ((value shr 16) and 0xFF).toInt(),
          ((value shr 8) and 0xFF).toInt())
        else -> Color.BLACK
      }
    }

    /**
     * The strings "1" to "31" are built once so that drawing allocates none. Index i holds day i +
     * 1.
     */
    @JvmStatic
    private val DAY_TEXT = Array(MAX_DAYS) { it + 1 }.map { it.toString() }.toTypedArray()
  }
}
