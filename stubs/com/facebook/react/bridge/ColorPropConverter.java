/*
 * Stand-in for React Native's ColorPropConverter: a colour prop as JS's processColor sends it (a
 * 32-bit ARGB number) to an Android colour int; null stays null.
 */
package com.facebook.react.bridge;

import android.content.Context;
import androidx.annotation.Nullable;

public class ColorPropConverter {
  public static @Nullable Integer getColor(@Nullable Object value, Context context) {
    if (value instanceof Number) return (int) ((Number) value).longValue();
    return null;
  }
}
