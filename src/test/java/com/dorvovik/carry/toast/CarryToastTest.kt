package com.dorvovik.carry.toast

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorvovik.carry.ReactTestHost
import java.time.Duration
import org.junit.Assert.assertEquals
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
class CarryToastTest {
  private lateinit var host: ReactTestHost

  /** Frames come only as the test moves the clock, so springs and timers keep their real times. */
  @Before
  fun setUp() {
    ShadowChoreographer.setPaused(true)
    host = ReactTestHost(CarryToastPackage())
  }

  private val toast = mapOf(
    "visible" to true, "icon" to "check_circle", "title" to "Saved", "message" to "Moved to today",
    "actionLabel" to "Undo", "enableSwipeDismiss" to true,
  )

  private fun mount(props: Map<String, Any?> = toast): View = host.mount("CarryToast", props)

  private fun card(view: View): View = (view as ViewGroup).getChildAt(0)

  /** Moves the clock a frame at a time, as a screen would. */
  private fun idleFor(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

  private fun names() = host.events.map { it.first }

  private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  private fun text(view: View, value: String): TextView =
    views(view).filterIsInstance<TextView>().single { it.text.toString() == value }

  /** One finger on the card: DOWN at the first point, MOVE through the rest, UP at the last; [stepMs] apart. */
  private fun drag(card: View, stepMs: Long, vararg points: Pair<Float, Float>) {
    val down = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
      val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
      val event = MotionEvent.obtain(down, down + i * stepMs, action, x, y, 0)
      card.dispatchTouchEvent(event)
      event.recycle()
    }
  }

  @Test
  fun aVisibleToastArrivesWithItsIconTextAndActionAndSaysSo() {
    val view = mount()
    val card = card(view)

    assertEquals(listOf("onToastShow"), names())
    assertTrue("the card springs down from above", card.translationY < 0f)
    idleFor(1500)
    assertEquals(0f, card.translationY, 0.5f)
    assertEquals(View.VISIBLE, card.visibility)
    text(view, "Saved"); text(view, "Moved to today"); text(view, "Undo")
    // The check_circle placeholder is a green disc.
    val icon = views(view).filterIsInstance<ImageView>().single().drawable as BitmapDrawable
    assertEquals(0xFF43A047.toInt(), icon.bitmap.getPixel(24, 24))
  }

  @Test
  fun anAutoDismissingToastLeavesAfterItsDuration() {
    val view = mount(toast + mapOf("autoDismiss" to true, "duration" to 2000))

    idleFor(1900)
    assertEquals(listOf("onToastShow"), names())
    idleFor(1500)
    assertEquals(listOf("onToastShow", "onToastDismiss"), names())
    assertEquals(View.INVISIBLE, card(view).visibility)
  }

  @Test
  fun aTapIsAPressAndTheActionIsItsOwnPress() {
    val view = mount()
    idleFor(1500)

    drag(card(view), 40, 100f to 40f, 100f to 40f)
    assertEquals(listOf("onToastShow", "onToastPress"), names())
    text(view, "Undo").performClick()
    assertEquals(listOf("onToastShow", "onToastPress", "onToastActionPress"), names())
  }

  @Test
  fun aSwipeUpDismisses() {
    val view = mount()
    idleFor(1500)

    drag(card(view), 16, 100f to 60f, 100f to 40f, 100f to 0f, 100f to -40f)
    idleFor(1500)
    assertEquals(listOf("onToastShow", "onToastDismiss"), names())
  }

  @Test
  fun aCardPlaysItsSummaryStory() {
    val view = mount(mapOf("visible" to true, "kind" to "card", "heroDay" to "16", "heroWeekday" to "Wednesday",
      "heroMonth" to "December", "carriedCount" to 3, "newCount" to 11))
    val hero = text(view, "16").parent as View

    assertEquals(0f, hero.alpha)
    assertTrue(views(view).filterIsInstance<TextView>().none { it.text.toString() in setOf("3", "11") })
    idleFor(3000)
    assertEquals(1f, hero.alpha)
    val carried = text(view, "3").parent as ViewGroup
    val fresh = text(view, "11").parent as ViewGroup
    // At most eight dots a row; the three past them show on the chip.
    assertEquals(3, carried.childCount - 1)
    assertEquals(8 + 1, fresh.childCount - 1)
    assertEquals(1f, text(view, "+3").alpha)
  }

  @Test
  fun reducedMotionPlacesAndFadesInsteadOfSpringing() {
    val view = mount(mapOf("visible" to true, "reduceMotion" to true, "kind" to "card", "heroDay" to "16", "carriedCount" to 2))
    val card = card(view)

    assertEquals(0f, card.translationY)
    assertEquals(1f, (text(view, "16").parent as View).alpha)
    text(view, "2")
    host.update(view, mapOf("visible" to false))
    idleFor(250)
    assertEquals(listOf("onToastShow", "onToastDismiss"), names())
  }

  private fun dismissals() = names().count { it == "onToastDismiss" }

  /** Hides and shows the toast again, as JS would for the next one. */
  private fun reshow(view: View) {
    host.update(view, mapOf("visible" to false))
    host.update(view, mapOf("visible" to true))
    idleFor(1500)
  }

  @Test
  fun sidewaysDragsDismissPastHalfTheWidthOrOnAFlickAndElseSnapBack() {
    val view = mount()
    val card = card(view)
    idleFor(1500)
    val width = view.resources.displayMetrics.widthPixels.toFloat()

    // Slowly past half the width, then held still: the distance alone dismisses, to the right.
    drag(card, 100, 0f to 40f, 0.3f * width to 40f, 0.6f * width to 40f, 0.6f * width to 40f, 0.6f * width to 40f, 0.6f * width to 40f)
    idleFor(48)
    assertTrue(card.translationX > 0.6f * width)
    idleFor(1500)
    assertEquals(1, dismissals())

    // Slowly a fifth of the way left and held: short of the line, the card springs back.
    reshow(view)
    drag(card, 100, 200f to 40f, 200f - 0.2f * width to 40f, 200f - 0.2f * width to 40f, 200f - 0.2f * width to 40f, 200f - 0.2f * width to 40f)
    idleFor(1500)
    assertEquals(0f, card.translationX, 0.5f)
    assertEquals(1, dismissals())

    // A quick flick left over a few pixels dismisses left.
    drag(card, 10, 200f to 40f, 190f to 40f, 175f to 40f, 160f to 40f)
    idleFor(48)
    assertTrue(card.translationX < -40f)
    idleFor(1500)
    assertEquals(2, dismissals())

    // The same flick given to the toast's root: the card follows the finger, and still flies off.
    reshow(view)
    val (x, y) = card.left + 200f to card.top + 40f
    drag(view, 10, *Array(7) { x - 12f * it to y })
    idleFor(1500)
    assertEquals(3, dismissals())
  }

  @Test
  fun verticalDragsDismissOnlyUpward() {
    val view = mount()
    val card = card(view)
    idleFor(1500)
    val travel = card.bottom.toFloat()

    // A long fast drag down is held back under the card's travel and springs back.
    drag(card, 16, 100f to 40f, 100f to 240f, 100f to 440f, 100f to 640f, 100f to 840f)
    assertTrue(card.translationY in 1f..travel)
    idleFor(1500)
    assertEquals(0f, card.translationY, 0.5f)

    // A slow upward nudge short of half the travel springs back as well.
    drag(card, 100, 100f to 40f, 100f to 40f - 0.3f * travel, 100f to 40f - 0.3f * travel, 100f to 40f - 0.3f * travel, 100f to 40f - 0.3f * travel)
    idleFor(1500)
    assertEquals(0f, card.translationY, 0.5f)
    assertEquals(0, dismissals())
  }

  @Test
  fun withSwipesOffADragNeitherMovesNorDismissesNorPresses() {
    val view = mount(toast + mapOf("enableSwipeDismiss" to false))
    val card = card(view)
    idleFor(1500)

    drag(card, 16, 100f to 40f, 100f to 0f, 100f to -60f, 100f to -120f)
    assertEquals(0f, card.translationY)
    idleFor(1500)
    assertEquals(listOf("onToastShow"), names())
  }
}
