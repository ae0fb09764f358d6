/*
 * Holds the dp sizes, timings and spring settings the toasts share. It also has a helper that
 * turns a spring's damping ratio and stiffness into the time it takes to first reach rest, so
 * timed steps can line up with a spring.
 */
package com.dorvovik.carry.toast.util

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

/** Shared layout and motion constants for the toasts. */
object ToastConstants {

  // Geometry (dp).
  const val TOAST_MIN_HEIGHT_DP = 56f
  const val TOAST_TOP_GAP_DP = 4f
  // Horizontal inset.
  const val TOAST_MARGIN_DP = 10f
  const val TOAST_RADIUS_DP = 22f

  // Content padding.
  const val CONTENT_HORIZONTAL_PADDING_DP = 14f
  const val CONTENT_VERTICAL_PADDING_DP = 11f

  const val ICON_CHIP_SIZE_DP = 34f
  const val CARD_HEIGHT_FLOOR_DP = 320f      // card base height
  const val PARK_HEIGHT_DP = 160f            // resting band height

  // Extra room allotted around the drawn content so shadows aren't clipped.
  const val SHADOW_REACH_DP = 40f

  // Gesture and motion tuning. Springs are given by (dampingRatio, stiffness).
  const val DRAG_SLOP_DP = 6f
  const val DISMISS_VELOCITY_DP_PER_S = 800f
  /** Rubber-band coefficient for drags past a limit. */
  const val RUBBER_BAND = 0.55f
  /** Reduce-motion fade duration. */
  const val REDUCED_FADE_MS = 150L
  const val DISMISS_CALLBACK_BUFFER_MS = 50L

  // Gesture projection: how far ahead a released drag is projected, in seconds.
  const val PROJECTION_SECONDS = 0.2f
  const val SNAPPY_STIFFNESS = 632f
  const val SNAPPY_DAMPING_RATIO = 0.8f
  const val SETTLE_STIFFNESS = 247f
  const val SETTLE_DAMPING_RATIO = 0.75f
  const val BOUNCY_STIFFNESS = 158f
  const val BOUNCY_DAMPING_RATIO = 0.6f

  const val KIND_CARD = "card"
  const val SUMMARY_HERO_SIZE_DP = 48f
  const val SUMMARY_DOTS_MAX = 8
  const val SUMMARY_DOT_SIZE_DP = 12f
  const val SUMMARY_DOT_GAP_DP = 8f
  const val SUMMARY_PADDING_DP = 18f

  // Summary reveal timing.
  const val SUMMARY_STAGGER_MS = 30L
  const val SUMMARY_BEAT_HOLD_MS = 120L
  const val SUMMARY_BLOCK_SPACING_DP = 14f

  /** Milliseconds for an underdamped spring to first cross its rest position. */
  fun springArrivalMs(dampingRatio: Float, stiffness: Float): Long {
    val d = dampingRatio.toDouble()
    // This is the damped angular frequency for unit mass, sqrt(k)·sqrt(1−ζ²), so it holds only for
    // damping ratios between 0 and 1.
    val omegaD = sqrt(stiffness.toDouble()) * sqrt(1.0 - d * d)
    // A spring released from rest first crosses zero when ωd·t = π − acos(ζ). For the snappy pair,
    // ζ = 0.8 and k = 632 give ωd ≈ 25.14·0.6 ≈ 15.08, and 2.498 / 15.08 ≈ 0.1656 s, which is 165
    // ms after truncation.
    return ((PI - acos(d)) / omegaD * 1000.0).toLong()
  }
}
