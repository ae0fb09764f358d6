/*
 * Pairs a spring-driven offset with an optional fade, which can be timed or spring-based. advance
 * steps both together each frame. atRest becomes true only once the offset spring has settled and
 * the fade has been dropped after settling.
 */
package com.dorvovik.carry.daylist

// A row's offset spring and its optional fade.
public class CarryRowMotion(
    public var offset: CarrySpringValue = CarrySpringValue(0f),
    public var fade: CarryMotionValue? = null,
    public var spring: CarrySpring = CarryMotion.settle
) {
    public val atRest: Boolean get() = offset.settled && fade == null

    // Steps the offset and the fade; a settled fade is dropped.
    public fun advance(nowNanos: Long, offsetRest: Float) {
        // The rest threshold comes from the caller. OFFSET_REST, at 0.1, is coarser than the
        // spring value's default of 0.05.
        offset.advance(nowNanos, spring, rest = offsetRest)
        val fade = this.fade
        if (fade != null) {
            fade.advance(nowNanos)
            if (fade.settled) this.fade = null
        }
    }

    public companion object {
        /**
         * FADE_REST applies to the fade spring, whose value runs from 0 to 1, so it needs a much
         * finer threshold than the offset.
         */
        public const val FADE_REST: Float = 0.002f
        public const val OFFSET_REST: Float = 0.1f

        // Under reduce motion the row only fades in; otherwise it rises from [rise] and fades in on a spring.
        public fun entering(nowNanos: Long, reduceMotion: Boolean, rise: Float): CarryRowMotion {
            // Under reduce motion the offset keeps its default of a settled 0, so only the timed
            // fade moves.
            return if (reduceMotion) {
                CarryRowMotion(
                    fade = CarryMotionValue.timed(
                        CarryTimedValue.from(0f, 1f, CarryDayRowGeometry.REDUCED_FADE_MS, nowNanos)
                    )
                )
            } else {
                CarryRowMotion(
                    offset = CarrySpringValue.from(rise, 0f, nowNanos),
                    fade = CarryMotionValue.spring(
                        CarrySpringValue.from(0f, 1f, nowNanos),
                        CarryMotion.settle,
                        true,
                        FADE_REST
                    )
                )
            }
        }
    }
}
