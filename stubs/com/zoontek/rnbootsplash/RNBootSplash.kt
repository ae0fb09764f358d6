/*
 * Stand-in for react-native-bootsplash's RNBootSplash.init: applies the boot theme to the activity
 * and lays the theme's splash (bootSplashLogo centred on bootSplashBackground) under the window's
 * content, where it shows until the app draws over it.
 */
package com.zoontek.rnbootsplash

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity

object RNBootSplash {
  @JvmStatic
  fun init(activity: Activity, themeResId: Int) {
    activity.setTheme(themeResId)
    val res = activity.resources
    val attrs = intArrayOf(
        res.getIdentifier("bootSplashBackground", "attr", activity.packageName),
        res.getIdentifier("bootSplashLogo", "attr", activity.packageName),
    )
    if (attrs.any { it == 0 }) return
    val values = activity.theme.obtainStyledAttributes(attrs)
    try {
      val logo = values.getDrawable(1) ?: return
      val splash = LayerDrawable(arrayOf(ColorDrawable(values.getColor(0, 0)), logo))
      splash.setLayerGravity(1, Gravity.CENTER)
      activity.window.setBackgroundDrawable(splash)
    } finally {
      values.recycle()
    }
  }
}
