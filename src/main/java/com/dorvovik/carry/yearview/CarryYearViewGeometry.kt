/*
 * Holds sizes in dp together with Lattice, which turns them into snapped pixel positions for
 * months laid out three per row in four rows, numbered 0 to 11 row by row.
 */
package com.dorvovik.carry.yearview

import kotlin.math.max

/** Geometry and appearance constants for the month lattice. */
internal object CarryYearViewGeometry {
  const val kVerticalMargin = 20f
  const val kTopPadding = 10f
  const val kMonthHeaderHeight = 20f
  const val kCalendarTopOffset = 25f
  const val kHorizontalMargin = 10f
  const val kMonthKern = 0.5f
  const val WEEKS = 6

  const val kYearLabelHeight = 50f

  const val kMaxMonthHeight = 140f
  const val kMinimumBottomOffset = 80f

  const val kYearFontSize = 30f
  const val kMonthFontSize = 13f
  const val kDayFontSize = 9f

  /** Opacity and scale of a pressed tile. */
  const val kPressOpacity = .6f
  const val kPressScale = .95f

  const val kTodayCircle = .8f

  class Lattice(widthPx: Float, heightPx: Float, density: Float) {
    private val margin = kHorizontalMargin * density
    private val gap = kVerticalMargin * density
    val monthsTop = (kTopPadding + kYearLabelHeight) * density

    /**
     * Four margins surround three columns; for width 1080 at density 3 that gives (1080 − 120) / 3
     * = 320.
     */
    val monthWidth = (widthPx - margin * 4f) / 3f
    /**
     * Each row gets a quarter of the height left after the header and three gaps, capped at 140
     * dp.
     */
    val monthHeight = minOf((heightPx - monthsTop - gap * 3f) / 4f, kMaxMonthHeight * density)

    /**
     * Shifts the lattice down by the leftover height less an 80 dp bottom offset, and never goes
     * above zero.
     */
    val contentTop =
        CarryYearViewGeometry.snap(
            max(
                0f,
                heightPx - (monthsTop + monthHeight * 4f + gap * 3f) -
                    kMinimumBottomOffset * density))

    /**
     * The column is month % 3; month 4 at width 1080, density 3 gives 30 + 1 × 350 = 380.
     */
    fun tileLeft(month: Int) =
        CarryYearViewGeometry.snap(margin + month % 3 * (monthWidth + margin))

    fun tileTop(month: Int) =
        (contentTop + CarryYearViewGeometry.snap(monthsTop + month / 3 * (monthHeight + gap)))
  }

  /** Pixel-snaps a coordinate; halves round up. */
  fun snap(px: Float): Float = Math.round(px).toFloat()
}
