/*
 * Integer-coded travel directions; SweepGeometry.normal turns each one into a unit screen vector.
 */
package com.margelo.nitro.nitrothemetransition

enum class ThemeTransitionDirection(val value: Int) {
  TOP(0),
  BOTTOM(1),
  LEFT(2),
  RIGHT(3),
  ;

  companion object
}
