/*
 * Holds the day list's shared motion constants and easing functions. Four spring presets are built
 * from a response and a damping fraction. The curves map a time fraction to progress after
 * clamping it to the range 0 to 1.
 */
package com.dorvovik.carry.daylist

import android.view.animation.PathInterpolator

/**
 * Shared day-list motion tokens: springs stated as (response, damping
 * fraction) pairs, and the easing curves for duration drives.
 */
object CarryMotion {
  const val SNAPPY_RESPONSE = 0.25
  const val SNAPPY_DAMPING_FRACTION = 0.8
  const val SETTLE_RESPONSE = 0.4
  const val SETTLE_DAMPING_FRACTION = 0.75
  const val BOUNCY_RESPONSE = 0.5
  const val BOUNCY_DAMPING_FRACTION = 0.6
  const val GENTLE_RESPONSE = 0.6
  const val GENTLE_DAMPING_FRACTION = 0.9

  val snappy = CarrySpring(SNAPPY_RESPONSE, SNAPPY_DAMPING_FRACTION)
  val settle = CarrySpring(SETTLE_RESPONSE, SETTLE_DAMPING_FRACTION)
  val bouncy = CarrySpring(BOUNCY_RESPONSE, BOUNCY_DAMPING_FRACTION)
  val gentle = CarrySpring(GENTLE_RESPONSE, GENTLE_DAMPING_FRACTION)

  // The cubic-bezier curves behind the ease functions.
  private val ease = PathInterpolator(0.42f, 0f, 1f, 1f)
  private val easeInOutCurve = PathInterpolator(0.42f, 0f, 0.58f, 1f)

  /** Ease-in over a time clamped to [0, 1]. */
  fun easeIn(time: Float) = ease.getInterpolation(clamped(time))

  /** The mirror of [easeIn]: fast start, slow settle. */
  fun easeOut(time: Float) = 1f - ease.getInterpolation(1f - clamped(time))

  /** Symmetric ease-in-out. */
  fun easeInOut(time: Float) = easeInOutCurve.getInterpolation(clamped(time))

  /** Quadratic ease-in-out. */
  fun easeInOutQuad(time: Float): Float {
    val t = clamped(time)
    // Time 0.25 gives 0.125; time 0.75 gives inverse 0.5 and 1 − 0.125 = 0.875, mirroring the
    // first half.
    if (t < 0.5f) return 2f * t * t
    val inverse = 2f - t * 2f
    return 1f - inverse * inverse / 2f
  }

  fun easeOutCubic(time: Float): Float {
    val remaining = 1f - clamped(time)
    // Time 0.5 leaves 0.5 remaining, giving 1 − 0.125 = 0.875.
    return 1f - remaining * remaining * remaining
  }

  fun easeInOutCubic(time: Float): Float {
    val t = clamped(time)
    val inverse = -2f * t + 2f
    // Time 0.25 gives 0.0625 and time 0.75 gives 0.9375; both halves meet at 0.5.
    return if (t < 0.5f) 4f * t * t * t else 1f - inverse * inverse * inverse / 2f
  }

  /**
   * Out-of-range times pin to the ends, so -0.2 reads as 0 and 1.3 reads as 1.
   */
  private fun clamped(time: Float): Float = when {
    time < 0f -> 0f
    time > 1f -> 1f
    else -> time
  }
}
