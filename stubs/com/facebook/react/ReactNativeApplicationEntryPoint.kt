/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint. The real loadReactNative loads the
 * native libraries of React Native's C++ core; this stand-in runs on the JVM and has nothing to
 * load.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) = Unit
}
