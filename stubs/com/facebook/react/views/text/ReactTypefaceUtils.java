/*
 * Stand-in for React Native's ReactTypefaceUtils: the system's font weight adjustment (the
 * "bold text" setting of Android 12 and up) and its application to a typeface.
 */
package com.facebook.react.views.text;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import androidx.annotation.Nullable;

public class ReactTypefaceUtils {
  public static int getFontWeightAdjustment(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0;
    int adjustment = context.getResources().getConfiguration().fontWeightAdjustment;
    return adjustment == Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED ? 0 : adjustment;
  }

  public static @Nullable Typeface applyFontWeightAdjustment(@Nullable Typeface typeface, int adjustment) {
    if (typeface == null || adjustment == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return typeface;
    int weight = Math.max(1, Math.min(1000, typeface.getWeight() + adjustment));
    return Typeface.create(typeface, weight, typeface.isItalic());
  }
}
