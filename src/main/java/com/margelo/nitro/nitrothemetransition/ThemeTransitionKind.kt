/*
 * Transition kinds, each with a fixed integer code from 0 to 15; the companion object declares
 * nothing.
 */
package com.margelo.nitro.nitrothemetransition

enum class ThemeTransitionKind(val value: Int) {
  FADE(0),
  CIRCULARREVEAL(1),
  CIRCULARREVEALINVERSE(2),
  SLIDE(3),
  SPLIT(4),
  BARNDOOR(5),
  BLINDS(6),
  BLUR(7),
  PIXLATED(8),
  DISSOLVE(9),
  STRIPES(10),
  RIPPLE(11),
  SHATTER(12),
  IRIS(13),
  ZOOM(14),
  LIQUIDGLASS(15),
  ;

  companion object
}
