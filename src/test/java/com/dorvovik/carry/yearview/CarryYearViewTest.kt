/*
 * Mounts the year view through a test React host with a fixed year, today and colours, and checks
 * its drawing, taps, accessibility clicks and press animation. Robolectric's Choreographer is
 * paused, so time moves only when frames idles the main looper. Pixels come from drawing the view
 * into a native-graphics bitmap. Tile positions come from the view's own tileFrame, and the
 * expected press events are rebuilt from those frames in window dp, so the tests follow the view's
 * geometry rather than fixed coordinates.
 */
package com.dorvovik.carry.yearview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import com.dorvovik.carry.ReactTestHost
import com.swmansion.gesturehandler.react.RNGestureHandlerRootView
import java.time.Duration
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarryYearViewTest {
  private lateinit var host: ReactTestHost

  /** Frames come only as the test moves the clock. */
  @Before
  fun setUp() {
    // Set before the host is built, so even the first layout waits for the frames(16) call in
    // mount.
    ShadowChoreographer.setPaused(true)
    host = ReactTestHost(CarryYearViewPackage())
  }

  private val names = listOf("ja", "fe", "mr", "ap", "my", "jn", "jl", "au", "se", "oc", "no", "de")
  /** Monday 16 March 2026, noon: March 1st is a Sunday, so a Monday-first grid puts the 16th in column 0, row 3. */
  private val today = GregorianCalendar(2026, Calendar.MARCH, 16, 12, 0).timeInMillis
  /**
   * These are the ARGB ints the view should produce from the hex props in mount. todayFill comes
   * from the eight-digit #0A84FFFF, whose last byte is alpha.
   */
  private val dayInk = 0xFF202020.toInt()
  private val todayFill = 0xFF0A84FF.toInt()
  private val monthInk = 0xFFFF9500.toInt()

  private fun mount(): CarryYearView = host.mount("NativeYearView", mapOf(
    "year" to 2026, "todayTimestamp" to today.toDouble(),
    "highlightCurrentMonth" to true, "highlightCurrentDay" to true,
    "dayTextColor" to "#202020", "todayTextColor" to "#FFFFFF",
    // The eight-digit form keeps alpha in the low byte.
    "todayBackgroundColor" to "#0A84FFFF", "currentMonthTextColor" to "#FF9500",
    "firstDayOfWeek" to 1, "monthNames" to names,
    "monthLabels" to names.map { "$it-label" },
  )).also { frames(16) } as CarryYearView // one frame lays the view out

  private fun drawn(view: CarryYearView): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    // Down time and event time are both now. The event is recycled right after dispatch.
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }

  /**
   * Each step is 16 ms and any remainder is dropped: frames(48) is three frames and frames(16) is
   * one.
   */
  private fun frames(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

  /** The month-press data JS should get for [month]: the tile centre in window dp. */
  private fun pressOf(view: CarryYearView, month: Int): Map<String, Any?> {
    // The tile centre is in view pixels. Adding the view's window offset and dividing by density
    // gives window dp: a centre at 540 px in a view at 0 with density 3 becomes 180.0.
    val tile = view.tileFrame(month)!!
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val density = view.resources.displayMetrics.density
    // JS numbers are doubles.
    return mapOf("month" to month.toDouble(), "year" to 2026.0,
      "pageX" to ((at[0] + tile.centerX()) / density).toDouble(), "pageY" to ((at[1] + tile.centerY()) / density).toDouble())
  }

  @Test
  fun itDrawsTwelveMonthsWithTodayMarked() {
    val view = mount()
    val page = drawn(view)

    for (m in 0 until 12) {
      val tile = view.tileFrame(m)!!
      // Index 2 is March, the month today falls in, so only its name uses monthInk.
      val ink = if (m == 2) monthInk else dayInk
      assertEquals(names[m] to ink, view.monthLabel(m))
      // Only the top 20 px rows of each tile are searched for the name's ink.
      val header = (tile.left.toInt() until tile.right.toInt()).flatMap { x ->
        (tile.top.toInt() until tile.top.toInt() + 20).map { y -> page.getPixel(x, y) } }
      assertTrue("month $m's name is drawn in its ink", ink in header)
    }
    // Today's disc sits in March, in the column and row the Monday-first week gives the 16th.
    val disc = view.todayDisc()!!
    val march = view.tileFrame(2)!!
    val density = view.resources.displayMetrics.density
    // Cells are rebuilt here as seven columns across the tile and six rows under a 25 dp header.
    // Dividing the disc centre's offset by the cell size then names its column and row.
    val cellW = march.width() / 7f
    val cellH = (march.height() - 25f * density) / 6f
    assertEquals(0, ((disc.centerX() - march.left) / cellW).toInt())
    assertEquals(3, ((disc.centerY() - march.top - 25f * density) / cellH).toInt())
    // Today's number covers most of the disc; its fill shows around it, and nowhere else.
    val fills = { bitmap: Bitmap -> (0 until bitmap.width).flatMap { x -> (0 until bitmap.height).filter { y -> bitmap.getPixel(x, y) == todayFill }.map { y -> x to y } } }
    val filled = fills(page)
    assertTrue(filled.isNotEmpty())
    assertTrue(filled.all { (x, y) -> disc.contains(x + 0.5f, y + 0.5f) })

    // Turning highlightCurrentDay off must remove the disc and leave no pixel of its fill.
    host.update(view, mapOf("highlightCurrentDay" to false))
    assertNull(view.todayDisc())
    assertEquals(emptyList<Any>(), fills(drawn(view)))
  }

  @Test
  fun aTapOnAMonthSendsOnMonthPressWithItsCentre() {
    val view = mount()
    val tile = view.tileFrame(4)!!

    touch(view, MotionEvent.ACTION_DOWN, tile.centerX(), tile.centerY())
    touch(view, MotionEvent.ACTION_UP, tile.centerX(), tile.centerY())

    assertEquals(listOf(pressOf(view, 4)), host.viewEvents("topMonthPress"))
  }

  @Test
  fun underAGestureHandlerRootTheTapIsArbitratedAndSentOnce() {
    val view = mount()
    // The view is moved under a gesture-handler root and laid out again with one frame. Touches
    // then go to the root, not to the view.
    val root = view.parent as ViewGroup
    root.removeView(view)
    val gestures = RNGestureHandlerRootView(host.activity).apply { addView(view) }
    root.addView(gestures)
    frames(16)
    val tile = view.tileFrame(4)!!

    touch(gestures, MotionEvent.ACTION_DOWN, tile.centerX(), tile.centerY())
    touch(gestures, MotionEvent.ACTION_UP, tile.centerX(), tile.centerY())

    // A list of exactly one event shows that the tap under the root reaches JS only once.
    assertEquals(listOf(pressOf(view, 4)), host.viewEvents("topMonthPress"))
  }

  @Test
  fun anAccessibilityClickOnAMonthSendsOnMonthPress() {
    val view = mount()
    val provider = view.accessibilityNodeProvider!!

    // Virtual node ids are month indexes: node 8 is September, described by its label prop
    // followed by the year.
    assertEquals("se-label 2026", provider.createAccessibilityNodeInfo(8)!!.contentDescription)
    assertTrue(provider.performAction(8, AccessibilityNodeInfo.ACTION_CLICK, null))

    assertEquals(listOf(pressOf(view, 8)), host.viewEvents("topMonthPress"))
  }

  @Test
  fun aPressShrinksAndFadesItsMonthThenSpringsBack() {
    val view = mount()
    val tile = view.tileFrame(0)!!

    touch(view, MotionEvent.ACTION_DOWN, tile.centerX(), tile.centerY())
    // pressLook is (scale, alpha). The pressed look applies on down, before any frame runs.
    assertEquals(0.95f to 0.6f, view.pressLook(0))
    touch(view, MotionEvent.ACTION_UP, tile.centerX(), tile.centerY())
    // After three 16 ms frames the look is partway back; after another 1000 ms it is exactly (1,
    // 1).
    frames(48)
    val (scale, alpha) = view.pressLook(0)
    assertTrue("on its way back: $scale", scale > 0.95f && scale < 1f && alpha > 0.6f && alpha < 1f)
    frames(1000)
    assertEquals(1f to 1f, view.pressLook(0))
  }

  @Test
  fun aFingerThatSlidesAwayLetsGoWithoutAPress() {
    val view = mount()
    val tile = view.tileFrame(0)!!
    // A sideways slide of 11 dp is enough for the view to let go. No press event is sent, and the
    // look returns to rest.
    val slide = 11f * view.resources.displayMetrics.density

    touch(view, MotionEvent.ACTION_DOWN, tile.centerX(), tile.centerY())
    touch(view, MotionEvent.ACTION_MOVE, tile.centerX() + slide, tile.centerY())
    touch(view, MotionEvent.ACTION_UP, tile.centerX() + slide, tile.centerY())
    frames(1000)

    assertEquals(emptyList<Any>(), host.viewEvents("topMonthPress"))
    assertEquals(1f to 1f, view.pressLook(0))
  }
}
