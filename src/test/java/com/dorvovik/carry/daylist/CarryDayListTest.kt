/*
 * The day list as JS uses it: CarryDayListPackage's "CarryDayListContent" mounted through its
 * manager inside a React scroll view under a gesture-handler root, with a model of several rows;
 * touches go in at the root as a finger would, and the events that reach JS are read back.
 */
package com.dorvovik.carry.daylist

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.dorvovik.carry.ReactTestHost
import com.facebook.react.views.scroll.ReactScrollView
import com.swmansion.gesturehandler.react.RNGestureHandlerRootView
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarryDayListTest {
  /**
   * The list sits in a ReactScrollView under a gesture-handler root, so touches pass through the
   * gesture handler as they do in the app.
   */
  private val host = ReactTestHost(CarryDayListPackage())
  private val root = RNGestureHandlerRootView(host.activity)
  private val scroll = ReactScrollView(host.activity)
  private lateinit var list: CarryDayListContentView

  init {
    // A paused Choreographer runs one frame each time the clock moves on, so settle gives a
    // frame every 16 ms, as a display would.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
  }
  /**
   * Rows are 60 dp tall; this gives their height in pixels.
   */
  private val rowPx get() = 60f * list.resources.displayMetrics.density

  /** Mounts the list with [rows] (and more model keys), sized as its rows, in the scroll view. */
  private fun mount(rows: List<JSONObject>, props: Map<String, Any?> = emptyMap(), extra: String = ""): CarryDayListContentView {
    // host.mount adds the list straight to the React root view, so it is then moved into a content
    // frame inside the scroll view, sized to exactly the rows given.
    host.activity.reactActivityDelegate.reactRootView!!.addView(root, FrameLayout.LayoutParams(-1, -1))
    root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    list = host.mount("CarryDayListContent", mapOf("model" to model(1, rows, extra), "dragEnabled" to true) + props) as CarryDayListContentView
    (list.parent as ViewGroup).removeView(list)
    // As in React Native, the list sits in the scroll view's content view, sized by its rows.
    val content = FrameLayout(host.activity)
    scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
    content.addView(list, FrameLayout.LayoutParams(-1, (rows.size * 60f * list.resources.displayMetrics.density).toInt()))
    settle(50)
    return list
  }

  /**
   * extra is spliced right after the version, so it must start with a comma.
   */
  private fun model(v: Int, rows: List<JSONObject>, extra: String = "") =
    """{"v":$v$extra,"rows":${JSONArray(rows)}}"""

  /**
   * more is spliced before the closing brace and text goes in unescaped, so quotes in either must
   * already be valid JSON.
   */
  private fun task(id: String, more: String = "", text: String = "Task $id") =
    JSONObject("""{"id":"$id","k":"task","r":1,"t":"$text","dr":true$more}""")

  private fun settle(ms: Long) {
    // Rounds up to whole 16 ms frames: 50 ms gives 4, 40 gives 3, 300 gives 19.
    repeat(((ms + 15) / 16).toInt()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
  }

  /**
   * Every event of one gesture carries the down time of its ACTION_DOWN, kept here for the moves
   * and ups that follow.
   */
  private var downAt = 0L

  /** A finger event at (x, y) of the list, sent in at the gesture-handler root. */
  private fun touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    if (action == MotionEvent.ACTION_DOWN) downAt = now
    val spot = IntArray(2).also { list.getLocationInWindow(it) }
    val rootSpot = IntArray(2).also { root.getLocationInWindow(it) }
    // Shifts list coordinates into the root's by the difference of their window positions; as the
    // list scrolls its position changes, so y stays relative to the list.
    val event = MotionEvent.obtain(downAt, now, action, x + spot[0] - rootSpot[0], y + spot[1] - rootSpot[1], 0)
    root.dispatchTouchEvent(event)
    event.recycle()
  }

  private fun tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    // A 40 ms hold is far short of the 350 ms long press used below.
    settle(40)
    touch(MotionEvent.ACTION_UP, x, y)
    settle(16)
  }

  /**
   * Row a's link covers characters 0 to 19, all of "bank.com/statements"; c's chip points at a
   * missing file; g's "a" text becomes its accessibility description.
   */
  private val sample = listOf(
    task("a", ""","ln":[[0,19]]""", "bank.com/statements"),
    task("b", ""","c":true,"od":true"""),
    task("c", ""","ch":{"n":1,"u":"file:///missing.png"}"""),
    JSONObject("""{"id":"n","k":"note","r":1,"t":"A note"}"""),
    JSONObject("""{"id":"m","k":"bookmark","r":1,"t":"Work"}"""),
    JSONObject("""{"id":"g","k":"toggle","r":1,"t":"Done","o":true,"a":"Done section"}"""),
  )

  @Test
  fun aModelOfRowsRendersAndIsApplied() {
    mount(sample)
    val shown = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<CarryDayRowView>()
      .filter { it.visibility == android.view.View.VISIBLE }
    assertEquals(listOf("a", "b", "c", "n", "m", "g"), shown.sortedBy { it.top }.map { it.row?.id })
    // v echoes the model's version, 1 here.
    assertEquals(1.0, host.viewEvents("topModelApplied").last()["v"])
    settle(300)
    assertEquals(mapOf("first" to 0.0, "last" to 5.0), host.viewEvents("topVisibleRange").last())
  }

  @Test
  fun tappingACheckboxCompletesTheTaskAndAnimates() {
    mount(sample)
    // 30 dp from the left, halfway down row 0, is the checkbox of task a; seq counts toggles,
    // starting at 1.
    tap(30f * density(), rowPx * 0 + rowPx / 2)
    assertEquals(listOf(mapOf("id" to "a", "completed" to true, "seq" to 1.0)), host.viewEvents("topToggleComplete"))
    assertTrue(list.probe(), list.probe().contains("pending=[(a->done#1)] runs=[a]"))
    settle(1000)
    assertTrue(list.probe(), list.probe().contains("runs=[]"))
  }

  @Test
  fun tapsOnALinkTheChipANoteAndABookmarkLabelAreReported() {
    // With tapCompletes set to "checkbox", none of the taps below may tick a task.
    mount(sample, mapOf("tapCompletes" to "checkbox"))
    val titleX = (CarryDayRowGeometry.titleLeft() + 12f) * density()
    // 12 dp past the title's left edge falls on the start of row a's link, link 0.
    tap(titleX, rowPx / 2)
    val chip = (list.rowView("c") as CarryDayRowView).thumbBox()!!
    tap(chip.centerX(), rowPx * 2 + chip.centerY())
    tap(titleX, rowPx * 3 + rowPx / 2)
    // At 30 dp on the bookmark row the tap lands on its label rather than a checkbox.
    tap(30f * density(), rowPx * 4 + rowPx / 2)
    assertEquals(
      listOf(
        mapOf("id" to "a", "region" to "link", "linkIndex" to 0.0),
        mapOf("id" to "n", "region" to "surface", "linkIndex" to -1.0),
        mapOf("id" to "m", "region" to "label", "linkIndex" to -1.0),
      ),
      host.viewEvents("topRowTap"),
    )
    val press = host.viewEvents("topAttachmentPress").single()
    assertEquals("c", press["id"])
    assertEquals(28.0, press["width"] as Double, 0.5)
    assertTrue(host.viewEvents("topToggleComplete").isEmpty())
  }

  @Test
  fun aLongPressAsksToEditTheRow() {
    mount(sample)
    touch(MotionEvent.ACTION_DOWN, 100f * density(), rowPx * 3 + rowPx / 2)
    settle(350)
    touch(MotionEvent.ACTION_UP, 100f * density(), rowPx * 3 + rowPx / 2)
    settle(16)
    assertEquals(listOf(mapOf("id" to "n")), host.viewEvents("topRowLongPress"))
    assertTrue(host.viewEvents("topRowTap").isEmpty())
  }

  @Test
  fun draggingAHandleMovesTheRowAndReportsTheNewOrder() {
    mount(listOf(task("a"), task("b"), task("c"), task("d")))
    // 20 dp in from the right edge is the drag handle; a 200 ms hold starts a drag without a long
    // press.
    val x = list.width - 20f * density()
    touch(MotionEvent.ACTION_DOWN, x, rowPx / 2)
    settle(200)
    assertEquals(listOf(mapOf("id" to "a")), host.viewEvents("topDragStart"))
    for (step in 1..10) {
      // Ten moves of a fifth of a row carry the finger two rows down, to 2.5 rows.
      touch(MotionEvent.ACTION_MOVE, x, rowPx / 2 + step * rowPx * 0.2f)
      settle(16)
    }
    assertTrue(list.drawnTop("a")!! > rowPx)
    touch(MotionEvent.ACTION_UP, x, rowPx * 2.5f)
    settle(600)
    // Dropped at 2.5 rows, row a lands in slot 2, between c and d.
    assertEquals(listOf("b", "c", "a", "d"), host.viewEvents("topReorder").single()["order"])
    assertEquals(1.0, host.viewEvents("topReorder").single()["seq"])
  }

  @Test
  fun aRowDraggedToTheBottomEdgeScrollsTheList() {
    mount((1..30).map { task("t$it") })
    val x = list.width - 20f * density()
    touch(MotionEvent.ACTION_DOWN, x, rowPx / 2)
    settle(200)
    // 5 px above the scroll view's bottom edge is inside the band that starts auto-scroll.
    val bottom = scroll.height - 5f
    touch(MotionEvent.ACTION_MOVE, x, bottom)
    settle(1000)
    assertTrue("scrollY ${scroll.scrollY}", scroll.scrollY > 0)
    // Adding scrollY keeps the finger at the same screen spot, since the list moved up as it
    // scrolled.
    touch(MotionEvent.ACTION_UP, x, bottom + scroll.scrollY)
    settle(600)
    assertTrue(host.viewEvents("topReorder").single()["order"].let { it is List<*> && it.indexOf("t1") > 5 })
  }

  @Test
  fun flashRowPulsesARowAndCancelTouchesDropsADrag() {
    mount(listOf(task("a"), task("b"), task("c")))
    host.command(list, "flashRow", "b", 2)
    settle(50)
    assertTrue(list.motionProbe().flash > 0f)
    // Row b is index 1, so its flash starts one row down, within a pixel.
    assertEquals(rowPx, list.motionProbe().flashTop, 1f)
    val x = list.width - 20f * density()
    touch(MotionEvent.ACTION_DOWN, x, rowPx / 2)
    settle(200)
    assertEquals("a", list.dragProbe().held)
    host.command(list, "cancelTouches")
    // cancelTouches drops the held row at once, so the later move and lift reorder nothing.
    assertEquals(null, list.dragProbe().held)
    touch(MotionEvent.ACTION_MOVE, x, rowPx * 2.5f)
    touch(MotionEvent.ACTION_UP, x, rowPx * 2.5f)
    settle(600)
    assertTrue(host.viewEvents("topReorder").isEmpty())
  }

  @Test
  fun aNewModelFoldsAwayACompletedRow() {
    mount(listOf(task("a"), task("b", ""","c":true"""), task("c")))
    host.update(list, mapOf("model" to model(2, listOf(task("a"), task("c")), ""","transition":"update","fold":["b"]""")))
    // Right after the update the folded row b is still drawn between its neighbours, and it is
    // gone once the fold has run.
    assertEquals(listOf("a", "b", "c"), list.foldProbe().drawn)
    settle(2000)
    assertEquals(listOf("a", "c"), list.foldProbe().drawn)
    assertEquals(2.0, host.viewEvents("topModelApplied").last()["v"])
  }

  @Test
  fun eachRowIsAnAccessibilityNodeThatActs() {
    mount(sample)
    val provider = list.accessibilityNodeProvider!!
    // -1 is the host view's id, whose node lists one child per row.
    val rootNode = provider.createAccessibilityNodeInfo(-1)!!
    assertEquals(6, rootNode.childCount)
    // A child id holds the virtual view's id in its upper half.
    val ids = (0 until 6).map { (rootNode.getChildId(it) ushr 32).toInt() }
    assertEquals("Done section", provider.createAccessibilityNodeInfo(ids[5])!!.contentDescription)
    // Clicking the toggle's node reports the same tap as a finger on its surface.
    provider.performAction(ids[5], AccessibilityNodeInfoCompat.ACTION_CLICK, null)
    assertEquals(listOf(mapOf("id" to "g", "region" to "surface", "linkIndex" to -1.0)), host.viewEvents("topRowTap"))
  }

  @Test
  fun carryDayRowRendersItsRowJson() {
    // CarryDayRow takes its row as a JSON string, and its "a" text becomes the content
    // description.
    val row = host.mount("CarryDayRow", mapOf("row" to task("x", ""","a":"Task x, done","c":true""").toString(), "inkColor" to 0xFF112233.toInt())) as CarryDayRowHostView
    assertEquals("x", row.row?.id)
    assertTrue(row.row!!.completed)
    assertEquals("Task x, done", row.contentDescription)
  }

  private fun density() = list.resources.displayMetrics.density
}
