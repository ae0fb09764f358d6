/*
 * Turns the field's fixed design sizes into line counts, scroll decisions and pixel sizes.
 * fieldFontScale clamps the incoming scale, which then feeds fieldHeightFor and the pixel helpers.
 * fieldScrolls compares a height against the unscaled cap from fieldMaxHeight.
 */
package com.dorvovik.carry.composer

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

internal object CarryComposerFieldGeometry {
  const val fieldFontSize = 16f

  // Upper bound applied to the requested font scale.
  const val fieldMaxFontScale = 1.3f
  const val fieldLineHeight = 20f
  const val fieldPaddingVertical = 15f
  const val fieldMaxLines = 4
  const val fieldRollFadeMs = 150f
  const val fieldRollTravel = 1f

  fun fieldFontScale(fontScale: Float): Float =
    if (fontScale > 0f) min(fontScale, fieldMaxFontScale) else 1f

  /**
   * Rounds to the nearest whole line and returns at least 1. A text height of 50 at 20 per line is
   * 2.5, which rounds to 3; a line height of zero or less gives 1.
   */
  fun fieldLines(textHeight: Float, lineHeight: Float): Int =
    if (lineHeight > 0f) (textHeight / lineHeight).roundToInt().coerceAtLeast(1) else 1

  // The 0.5 margin keeps rounding noise from counting as overflow.
  fun fieldScrolls(contentHeight: Float, maxLines: Int = fieldMaxLines): Boolean =
    contentHeight > fieldMaxHeight(maxLines) + 0.5f

  fun fontPixels(density: Float, scale: Float): Int =
    ceil(fieldFontSize * density * scale).toInt()

  fun lineBoxPixels(density: Float, scale: Float): Int =
    ceil(fieldLineHeight * density * scale).toInt()

  fun paddingPixels(density: Float): Int =
    (fieldPaddingVertical * density).roundToInt()

  // While all lines fit, the bottom padding takes what the frame leaves after the
  // top padding and the line boxes, capped at the top padding. Once the field
  // scrolls, the full padding is used.
  fun bottomPaddingPixels(frameHeight: Int, density: Float, scale: Float, maxLines: Int): Int {
    val top = paddingPixels(density)
    if (frameHeight <= 0 || fieldScrolls(fieldHeightFor(maxLines, scale), maxLines)) return top
    // With scale 1.3 and 4 lines, the height is 134, which is over 110.5, so the full padding is
    // returned. At scale 1 and density 2, the top is 30 and the line boxes total 160, so a frame
    // of 200 leaves 10.
    val availableBottom = frameHeight - top - maxLines * lineBoxPixels(density, scale)
    return availableBottom.coerceIn(0, top)
  }

  fun fieldHeightFor(lines: Int, scale: Float = 1f): Float =
    lines * fieldLineHeight * scale + fieldPaddingVertical * 2f

  fun fieldMaxHeight(maxLines: Int = fieldMaxLines): Float =
    maxLines * fieldLineHeight + fieldPaddingVertical * 2f
}
