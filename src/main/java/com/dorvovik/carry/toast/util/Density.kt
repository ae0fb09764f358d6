/*
 * Converts dp lengths to pixels by multiplying by the display density scale.
 */
package com.dorvovik.carry.toast.util

import android.content.res.Resources

/**
 * Pixel math for drawn sizes: converts dp values with the display's density scale.
 */
class Density(val scale: Float) {
  fun dp(v: Float): Float = v * scale
  /**
   * Truncates toward zero, so 2.5dp at scale 1.5 gives 3.
   */
  fun dpInt(v: Float): Int = (v * scale).toInt()

  companion object {
    fun from(resources: Resources): Density = Density(resources.displayMetrics.density)
  }
}
