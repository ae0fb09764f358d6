/*
 * Eases a float from where it stands toward a target over a set number of milliseconds. aim
 * records the start value, start time and duration, and each advance call turns the elapsed
 * nanoseconds into a fraction p, shapes it with the curve and interpolates between them. The
 * caller owns the clock, so advance must be given times on the same base as the one passed to aim.
 */
package com.dorvovik.carry.daylist

/**
 * A number that moves from one value to another over a fixed time, shaped
 * by an easing curve.
 */
class CarryTimedValue(initial: Float) {

    /** Where it is right now. */
    var value: Float = initial
        private set

    /** Where it is heading. */
    var target: Float = initial
        private set

    var settled: Boolean = true
        private set

    private var from: Float = initial
    private var startedAt: Long = 0
    private var durationNanos: Long = 0
    private var curve: (Float) -> Float = CarryMotion::easeInOutQuad

    /**
     * Aim at [target]. It lands after [ms], on [curve].
     *
     * Aiming mid-flight starts from wherever it has got to: never a jump.
     */
    fun aim(
        target: Float,
        ms: Float,
        nowNanos: Long,
        curve: (Float) -> Float = CarryMotion::easeInOutQuad,
    ) {
        from = value
        this.target = target
        startedAt = nowNanos
        // Example: 280 ms becomes 280,000,000 ns. A zero or negative duration makes the value
        // settle at once.
        durationNanos = (ms * 1_000_000f).toLong()
        this.curve = curve
        // With no time or no distance to cover there is nothing to animate, so the value lands on
        // the target now.
        settled = durationNanos <= 0 || from == target
        if (settled) value = target
    }

    /** Put it straight at [target]. */
    fun land(target: Float) {
        value = target
        from = target
        this.target = target
        settled = true
    }

    /** Move to where the clock has got to. */
    fun advance(nowNanos: Long) {
        if (settled) return
        // Example: with 280 ms, 140 ms in gives p = 0.5. A time before startedAt gives a negative
        // p, which leaves the value where it is.
        val p = (nowNanos - startedAt).toFloat() / durationNanos
        if (p >= 1f) {
            value = target
            settled = true
        } else if (p > 0f) {
            // The curve only shapes p, so the value moves between from and target and reaches
            // target exactly when p reaches 1.
            value = from + (target - from) * curve(p)
        }
    }

    companion object {
        fun from(
            value: Float,
            to: Float,
            ms: Float,
            nowNanos: Long,
            curve: (Float) -> Float = CarryMotion::easeInOutQuad,
        ) = CarryTimedValue(value).apply { aim(to, ms, nowNanos, curve) }
    }
}
