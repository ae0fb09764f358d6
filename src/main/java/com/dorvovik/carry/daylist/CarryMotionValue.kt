/*
 * Wraps one animated number that is at rest, driven by a spring, or driven by a timed curve. When
 * a drive finishes, its value is folded back into the resting value.
 */
package com.dorvovik.carry.daylist

/**
 * A value that rests, follows a spring, or follows a timed curve. Settled
 * values hold their destination and report no velocity.
 */
class CarryMotionValue private constructor(
  private var resting: Float,
  private var spring: CarrySpringValue?,
  private val token: CarrySpring?,
  private val clamped: Boolean,
  private val restAt: Float,
  private var timed: CarryTimedValue?
) {
  /**
   * The active drive wins; resting is read only when neither a spring nor a timed drive is set.
   */
  val value get() = spring?.value ?: timed?.value ?: resting
  val velocity get() = spring?.velocity ?: 0f
  val settled get() = spring == null && timed == null

  fun advance(nowNanos: Long) {
    spring?.let {
      // A spring with no token is advanced on the settle preset.
      val on = token ?: CarryMotion.settle
      it.advance(nowNanos, on, clamped, restAt)
      if (it.settled) {
        // The final value is copied into resting before the drive is dropped, so value does not
        // jump when settled turns true.
        resting = it.value
        spring = null
      }
    }
    timed?.let {
      it.advance(nowNanos)
      if (it.settled) {
        resting = it.value
        timed = null
      }
    }
  }

  companion object {
    fun rest(value: Float): CarryMotionValue = CarryMotionValue(value, null, null, false, 0f, null)

    fun spring(value: CarrySpringValue, on: CarrySpring, clamped: Boolean, restAt: Float): CarryMotionValue {
      // An already settled input becomes a rest value, so settled is true from the start.
      if (value.settled) return rest(value.value)
      return CarryMotionValue(value.value, value, on, clamped, restAt, null)
    }

    fun timed(value: CarryTimedValue): CarryMotionValue {
      if (value.settled) return rest(value.value)
      return CarryMotionValue(value.value, null, null, false, 0f, value)
    }
  }
}
