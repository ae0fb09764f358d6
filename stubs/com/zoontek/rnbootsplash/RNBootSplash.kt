/*
 * Stand-in for react-native-bootsplash's RNBootSplash.init: applies the boot theme to the activity
 * and lays the theme's splash (bootSplashLogo centred on bootSplashBackground) under the window's
 * content, where it shows until hide, which JS calls once the app has mounted, gives the window the
 * postBootSplashTheme's background.
 */
package com.zoontek.rnbootsplash

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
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

  @JvmStatic
  fun hide(activity: Activity) {
    val post = activity.resources.getIdentifier("postBootSplashTheme", "attr", activity.packageName)
    val theme = TypedValue()
    if (post == 0 || !activity.theme.resolveAttribute(post, theme, true)) return
    activity.theme.applyStyle(theme.resourceId, true)
    val values = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
    try {
      activity.window.setBackgroundDrawable(values.getDrawable(0))
    } finally {
      values.recycle()
    }
  }
}
