package com.dorvovik.carry.yearview

import org.junit.Assert.assertEquals
import org.junit.Test

class CarryYearViewGeometryTest {
  @Test
  fun onATallScreenMonthsAreCappedAndTheLatticeSitsAboveTheBottomOffset() {
    // 1080×3000 px at density 3: 30 px margins, 60 px gaps, months from 180 px.
    val g = CarryYearViewGeometry.Lattice(1080f, 3000f, 3f)

    assertEquals(320f, g.monthWidth)
    assertEquals(420f, g.monthHeight) // 140 dp, not a quarter of what is left
    assertEquals(720f, g.contentTop)
    // Three to a row, row by row.
    assertEquals(30f, g.tileLeft(0))
    assertEquals(380f, g.tileLeft(4))
    assertEquals(730f, g.tileLeft(11))
    assertEquals(900f, g.tileTop(0))
    assertEquals(1380f, g.tileTop(4))
    // The last row ends 80 dp above the bottom.
    assertEquals(3000f - 240f, g.tileTop(11) + g.monthHeight)
  }

  @Test
  fun onAShortScreenTheLatticeStaysAtTheTopAndSnapsToWholePixels() {
    val g = CarryYearViewGeometry.Lattice(1000f, 1200f, 3f)

    assertEquals(210f, g.monthHeight)
    assertEquals(0f, g.contentTop)
    assertEquals(180f, g.tileTop(0))
    // 30 + 2 × (293.33 + 30) = 676.67 snaps to 677.
    assertEquals(677f, g.tileLeft(2))
    assertEquals(3f, CarryYearViewGeometry.snap(2.5f))
    assertEquals(-2f, CarryYearViewGeometry.snap(-2.5f))
  }
}
