/*
 * Tracks a checkbox mark's ticked state, whether it is drawn, and the motion value driving it
 * between 0 and 1. aim, land and advance each return true only when the drawn state flips, telling
 * the caller when to add or drop the mark.
 */
package com.dorvovik.carry.daylist

/**
 * One row's checkbox mark: whether it is ticked, whether it is drawn at all,
 * and the drive of its fade and scale between the two.
 */
class CarryMarkMotion {
  var on: Boolean = false
    private set
  var shown: Boolean = false
    private set
  var progress: CarryMotionValue = CarryMotionValue.rest(0f)
    private set

  val moving get() = !progress.settled

  /**
   * Aim the mark on or off; without animation it steps straight there.
   * Returns whether the mark starts or stops being drawn.
   */
  fun aim(next: Boolean, animated: Boolean, reduceMotion: Boolean, nowNanos: Long): Boolean {
    if (next == on) return false

    on = next
    val wasShown = shown
    val target = if (next) 1f else 0f
    // A new drive starts from the current value and, for springs, the current velocity, so
    // reversing mid-fade continues smoothly; the spring is clamped only when unticking.
    progress = when {
      !animated -> CarryMotionValue.rest(target)
      reduceMotion -> CarryMotionValue.timed(
        CarryTimedValue.from(progress.value, target, FADE_MS, nowNanos))
      else -> CarryMotionValue.spring(
        CarrySpringValue.from(progress.value, target, nowNanos, progress.velocity),
        CarryMotion.snappy, clamped = !next, restAt = 0.002f)
    }
    // Unticking with animation keeps shown true until advance sees the value settle; unticking
    // without animation rests at 0 and hides at once.
    shown = next || !progress.settled
    return wasShown != shown
  }

  /** A travel ended in place: rest at the side the tick aimed for. */
  fun land(): Boolean {
    progress = CarryMotionValue.rest(if (on) 1f else 0f)
    val wasShown = shown
    if (wasShown == on) return false

    shown = on
    return true
  }

  fun advance(nowNanos: Long): Boolean {
    if (!moving) return false

    progress.advance(nowNanos)
    if (progress.settled && !on && shown) {
      shown = false
      return true
    }
    return false
  }

  private companion object {
    const val FADE_MS = 150f
  }
}
