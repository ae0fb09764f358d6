/*
 * Lists the transition shapes, each tied to a fixed integer value that is kept when the app is
 * shrunk.
 */
package com.margelo.nitro.nitrothemetransition

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
enum class ThemeTransitionShape(val value: Int) {
  CIRCLE(0),
  DIAMOND(1),
  HEXAGON(2),
  ROUNDEDRECT(3);

  companion object
}
