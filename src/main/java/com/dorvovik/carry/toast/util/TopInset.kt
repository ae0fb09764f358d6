/*
 * Reads the top inset from the decor view's root window insets. These are null until the view is
 * attached, so both values become 0 and control falls through to the resource lookup.
 */
package com.dorvovik.carry.toast.util

import android.app.Activity
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.max

/**
 * The screen's top inset: the larger of the status bar inset and the display cutout's safe top
 * inset, falling back to the platform's status_bar_height dimension when both are zero.
 */
object TopInset {
  fun resolve(activity: Activity, decorView: View): Int {
    val root = ViewCompat.getRootWindowInsets(decorView)
    val fromRoot = max(
      root?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0,
      root?.displayCutout?.safeInsetTop ?: 0,
    )
    if (fromRoot > 0) return fromRoot
    // getIdentifier returns 0 when the dimension isn't found, which leaves the result at 0.
    val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
  }
}
