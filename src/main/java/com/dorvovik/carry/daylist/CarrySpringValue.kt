/*
 * Moves a value toward its target using the closed-form solution of a damped spring, so the result
 * depends on elapsed time rather than on frame count. aim and shift wake a settled value and
 * restart its clock, and finish snaps it onto the target.
 */
package com.dorvovik.carry.daylist

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

// A value driven toward its target by a spring, carrying its velocity from frame to frame.
public class CarrySpringValue private constructor(
    value: Float,
    velocity: Float,
    target: Float,
    private var time: Long,
    settled: Boolean
) {
    public var value: Float = value
        private set
    public var velocity: Float = velocity
        private set
    public var target: Float = target
        private set
    public var settled: Boolean = settled
        private set

    public constructor(value: Float) : this(value, 0f, value, 0L, true)

    public fun aim(target: Float, nowNanos: Long) {
        // A moving value keeps its clock, so retargeting mid-flight carries on from the current
        // velocity and timing.
        if (settled) time = nowNanos
        this.target = target
        settled = false
    }

    // Moves the value by [delta], keeping the target and velocity.
    public fun shift(delta: Float, nowNanos: Long) {
        if (settled) time = nowNanos
        value += delta
        settled = false
    }

    // Lands exactly on the target and stops.
    public fun finish() {
        value = target
        velocity = 0f
        settled = true
    }

    // Steps the damped spring analytically by the time since the last step. With [clamped], crossing
    // the target finishes at once; close enough to rest also finishes.
    public fun advance(
        nowNanos: Long,
        spring: CarrySpring,
        clamped: Boolean = false,
        rest: Float = 0.05f
    ) {
        if (settled) return
        val seconds = (nowNanos - time) / 1_000_000_000.0
        // A repeated or earlier timestamp leaves the state unchanged.
        if (seconds <= 0.0) return
        time = nowNanos
        val omega = sqrt(spring.stiffness)
        val zeta = spring.dampingFraction
        // The spring is solved on the offset from the target, and the target is added back
        // afterwards.
        val from = (value - target).toDouble()
        val vel = velocity.toDouble()
        // When underdamped, the offset oscillates at the damped frequency delta. Any fraction of 1
        // or more uses the critically damped formula.
        val decay = if (zeta < 1.0) {
            val delta = omega * sqrt(1.0 - zeta * zeta)
            val e = exp(-zeta * omega * seconds)
            val cos = cos(delta * seconds)
            val sin = sin(delta * seconds)
            Pair(
                e * (from * cos + (vel + zeta * omega * from) / delta * sin),
                e * (vel * cos - (zeta * omega * vel + omega * omega * from) / delta * sin)
            )
        } else {
            val e = exp(-omega * seconds)
            Pair(e * (from + (vel + omega * from) * seconds), e * (vel - omega * (vel + omega * from) * seconds))
        }
        val (position, speed) = decay
        // A sign change or an exact zero in the offset means the target was reached or crossed, so
        // the clamped case stops without overshooting.
        if (clamped && from != 0.0 && ((from < 0.0) != (position < 0.0) || position == 0.0)) {
            finish()
            return
        }
        value = target + position.toFloat()
        velocity = speed.toFloat()
        // Example: with rest 0.05, the value finishes once it is within 0.05 of the target and
        // moving slower than 2 per second.
        if (abs(position) < rest && abs(speed) < rest * 40f) finish()
    }

    public companion object {
        // A spring already moving from [value] toward [to].
        public fun from(value: Float, to: Float, nowNanos: Long, velocity: Float = 0f): CarrySpringValue =
            CarrySpringValue(value, velocity, to, nowNanos, false)
    }
}
