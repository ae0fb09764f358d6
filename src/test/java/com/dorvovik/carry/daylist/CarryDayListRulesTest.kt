/*
 * The rules the day list's jobs rest on: the order diff and scroll anchor, the drag slot, clamp,
 * auto-scroll and held order, the folds' drawn order and shifts, and the model read off the wire.
 */
package com.dorvovik.carry.daylist

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CarryDayListRulesTest {
  private fun index(ids: List<String>) = ids.withIndex().associate { it.value to it.index }

  @Test
  fun theDiffMovesOnlyRowsOffTheLongestKeptOrderAndAnchorsTheScrollOnAStayingRow() {
    val old = listOf("a", "b", "c", "d", "e")
    val new = listOf("b", "c", "a", "e", "x")
    val changes = CarryDayListDiff.changes(old, new, index(new))
    assertEquals(setOf("a"), changes.movers)
    assertEquals(listOf(3), changes.leaving)
    assertEquals(setOf("x"), changes.entering)
    // A suspect between its yielders counts as unmoved; outside them it moves.
    assertEquals(emptySet<String>(), CarryDayListDiff.changes(listOf("a", "b", "c"), listOf("a", "b", "c"), index(listOf("a", "b", "c")), setOf("b")).movers)
    assertEquals(setOf("b"), CarryDayListDiff.changes(listOf("a", "b", "c"), listOf("b", "a", "c"), index(listOf("b", "a", "c")), setOf("b")).movers)

    val top = { i: Int -> i * 60 }
    // The band starts inside row 2 (c), which moved to index 1: the scroll follows it up a row.
    assertEquals(-60, CarryDayListDiff.scrollShift(old, index(new), emptySet(), 130f, 60f, 1f, top))
    // A mover can't anchor, so the search goes on upward to b.
    assertEquals(-60, CarryDayListDiff.scrollShift(old, index(new), setOf("c"), 130f, 60f, 1f, top))
    assertEquals(0, CarryDayListDiff.scrollShift(old, index(new), emptySet(), 0f, 60f, 1f, top))
  }

  @Test
  fun aDraggedRowStaysInItsSectionAndOnItsSideOfTheToggle() {
    // Two pinned rows, incomplete rows up to 5, six rows in all.
    fun slot(y: Float, anchor: Int, pinned: Boolean = false, fixed: Int = -1) =
      CarryDayListDrag.dragTargetSlot(y, 60f, anchor, pinned, 2, 5, 6, fixed)
    assertEquals(2, slot(130f, 3))
    assertEquals(2, slot(0f, 3))
    assertEquals(4, slot(1000f, 3))
    assertEquals(1, slot(1000f, 0, pinned = true))
    assertEquals(5, slot(0f, 5))
    assertEquals(3, slot(1000f, 2, fixed = 4))
    assertEquals(100f, CarryDayListDrag.liftedRowTop(40f, 60f, 100f, 800f, 50f))
    assertEquals(690f, CarryDayListDrag.liftedRowTop(720f, 60f, 100f, 800f, 50f))
  }

  @Test
  fun autoScrollStartsNearAnEdgeOnlyWhereTheListCanScroll() {
    fun intent(rowTop: Float, scrollY: Float, setback: CarryAutoScrollSetback = CarryAutoScrollSetback()) =
      CarryDayListDrag.autoScrollIntent(rowTop, 60f, scrollY, 600f, 0f, 1000f, setback).let { it.dir to it.depth }
    assertEquals(1 to 1f, intent(scrollY = 100f, rowTop = 640f))
    assertEquals(-1 to 0.5f, intent(scrollY = 100f, rowTop = 145f))
    assertEquals(0 to 0f, intent(scrollY = 0f, rowTop = 10f))
    assertEquals(0 to 0f, intent(scrollY = 1000f, rowTop = 1540f))
    assertEquals(0 to 0f, intent(scrollY = 300f, rowTop = 500f))
    // A setback taken at lift holds the trigger off until the row travels past it.
    val held = CarryDayListDrag.autoScrollSetback(130f, 60f, 100f, 600f, 0f, 10f, null)
    assertEquals(70f, held.up)
    assertEquals(0 to 0f, intent(scrollY = 100f, rowTop = 130f, setback = held))
    assertEquals(70f, CarryDayListDrag.autoScrollSetback(120f, 60f, 100f, 600f, 0f, 10f, held).up)
    assertEquals(0f, CarryDayListDrag.autoScrollSetback(300f, 60f, 100f, 600f, 0f, 10f, held).up)
    // Rows that arrive mid-drag follow the row before them in the model.
    assertEquals(listOf("b", "y", "a", "x"), CarryDayListDrag.heldOrder(listOf("b", "a", "gone"), listOf("a", "x", "b", "y")))
  }

  @Test
  fun foldsKeepPinnedRowsBesideTheirAnchorsAndShiftRowsBelowAClosingOne() {
    assertEquals(listOf("p", "b", "a", "q"), CarryDayListFolds.drawnOrder(listOf("p", "a", "q"), listOf("b", "a"), setOf("p", "q"), setOf("a")))
    assertEquals(listOf("b", "a"), CarryDayListFolds.drawnOrder(listOf("a"), listOf("b", "a"), emptySet(), setOf("a")))
    assertArrayEquals(floatArrayOf(0f, 0f, -50f, -50f), CarryDayListFolds.shifts(floatArrayOf(-1f, 1f, -1f), BooleanArray(3), 50f), 0f)
    assertArrayEquals(floatArrayOf(0f, 0f, 0f, -75f), CarryDayListFolds.shifts(floatArrayOf(-1f, 0.5f, 1f), booleanArrayOf(false, false, true), 50f), 0f)
  }

  @Test
  fun theModelIsReadOffTheWireAndBadDataGivesAnEmptySwap() {
    val model = CarryDayRowModel.parseModel(
      """{"v":4,"ack":3,"transition":"arrival","fold":["a",1,"a"],"reveal":"x","rows":[
        {"id":"a","k":"task","c":true,"ch":{"n":2,"s":"f"},"av":[{"u":"p"},3]},{"k":"note"},7,{"id":"t","k":"toggle","o":true},{"id":"z","k":"odd"}]}""",
    )
    assertEquals(4, model.version)
    assertEquals(3, model.ack)
    assertEquals(-1, model.rule)
    assertEquals(CarryDayListTransition.ARRIVAL, model.transition)
    assertEquals(setOf("a"), model.fold)
    assertNull(model.reveal)
    assertEquals(listOf("a", "t", "z"), model.rows.map { it.id })
    val (a, t, z) = model.rows
    assertEquals(2, a.chip!!.count)
    assertEquals(listOf("p", null), a.avatars.map { it.uri })
    assertEquals(CarryDayRowModel.Kind.TASK, z.kind)
    assertEquals(true, t.open)
    // Ticking gives a twin with the other flag, and ticking back gives the original.
    val unticked = a.ticked(false)
    assertEquals(false, unticked.completed)
    assertSame(a, unticked.ticked(true))
    assertSame(a, a.ticked(true))

    val bad = CarryDayRowModel.parseModel("{not json")
    assertEquals(CarryDayListTransition.SWAP, bad.transition)
    assertEquals(0, bad.rows.size)
    assertEquals(CarryDayListTransition.UPDATE, CarryDayRowModel.parseModel("""{"transition":"sideways"}""").transition)
  }
}
