/*
 * Each blur style carries a fixed integer code; the companion object is empty.
 */
package com.margelo.nitro.nitrothemetransition

// Blur strength profile.
enum class ThemeTransitionBlurStyle(val value: Int) {
  UNIFORM(0),
  SWEEP(1);

  companion object
}
