/*
 * Bundles the toast colors in a data class with defaults and adds helpers that set a color's alpha
 * and pick black or white ink for a fill.
 */
package com.dorvovik.carry.toast.util

import android.graphics.Color

import kotlin.math.pow

/**
 * The toast colors: a surface, an ink, a muted ink, a brand accent and a danger color.
 */
data class ToastPalette(
  val surface: Int = 0xFFFFFFFF.toInt(),
  val ink: Int = 0xFF2B1A0D.toInt(),
  val mutedInk: Int = 0xFF6B5B4C.toInt(),
  val brand: Int = 0xFFF1FD9A.toInt(),
  val danger: Int = 0xFFD64545.toInt(),
) {
  /** The ink at the given alpha. */
  fun inkWash(alpha: Int): Int = withAlpha(ink, alpha)

  companion object {
    /** The readable ink for content on a solid fill: black or white, whichever has the higher
     * WCAG contrast against the fill's relative luminance (computed in linear light). */
    fun inkOn(fill: Int): Int {
      fun linear(c: Int): Double {
        val s = c / 255.0
        return if (s <= 0.04045) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
      }
      // The 0.05 is added here, so the test compares (L+0.05)/0.05 with 1.05/(L+0.05). A white
      // fill gives 21 against 1, which picks black.
      val luma = 0.2126 * linear(Color.red(fill)) +
        0.7152 * linear(Color.green(fill)) +
        0.0722 * linear(Color.blue(fill)) + 0.05
      // contrast against black vs. contrast against white
      return if (luma / 0.05 >= 1.05 / luma) Color.BLACK else Color.WHITE
    }

    // Keeps the RGB bits and replaces the top byte; alpha is masked to 8 bits, so 256 becomes 0.
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)
  }
}
