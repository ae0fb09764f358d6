/*
 * Models a row leaving or re-entering a list as two timed values: exit drives opacity and scale,
 * and gap drives how much of the row's space has closed. fold aims both at 1 and turnBack aims
 * both at 0, each starting from wherever the values currently are. advance must be called each
 * frame to step them, and settled reports when both have finished. entering builds a row that
 * animates from fully folded back to 0 over 300 ms, while holding only sets holdUntil.
 */
package com.dorvovik.carry.daylist

// A row folding out of the list, or turning back into it: the row fades and shrinks while its gap closes.
public class CarryRowFold {
    public enum class Phase { HOLD, OUT, BACK }

    public var phase: Phase = Phase.HOLD

    public var retained: Boolean = false

    public var awaiting: Int? = null

    public var entrance: Boolean = false

    // Until this moment the row is held in place.
    public var holdUntil: Long = 0

    public var inPlace: Boolean = false

    // Progress of the row fading out; 1 is fully folded.
    public val exit: CarryTimedValue = CarryTimedValue(0f)

    // Progress of the row's gap closing; 1 is fully closed.
    public val gap: CarryTimedValue = CarryTimedValue(0f)

    public val settled: Boolean get() = exit.settled && gap.settled

    // The fade runs 1.4x ahead of the exit, so the row is gone before the exit finishes.
    public val unseen: Boolean get() = exit.value * FADE_BOOST >= 1f
    /**
     * Example: exit 0.5 gives an opacity of 1 - 0.7 = 0.3. Once exit passes about 0.714, opacity
     * clamps to 0 and unseen is true.
     */
    public val opacity: Float get() = (1f - exit.value * FADE_BOOST).coerceIn(0f, 1f)

    // The row shrinks slightly as it leaves.
    public val scale: Float get() = 1f - exit.value * (1f - MIN_SCALE)

    public fun fold(nowNanos: Long) {
        phase = Phase.OUT
        exit.aim(1f, CarryDayRowGeometry.FOLD_FADE_MS, nowNanos, CarryMotion::easeOutCubic)
        // The gap takes 300 ms against the exit's 220 ms, so the space keeps closing after the row
        // has faded.
        gap.aim(1f, CarryDayRowGeometry.FOLD_GAP_MS, nowNanos, CarryMotion::easeInOutCubic)
    }

    // Plays the fold backwards from wherever it has reached.
    public fun turnBack(nowNanos: Long) {
        phase = Phase.BACK
        exit.aim(0f, CarryDayRowGeometry.FOLD_FADE_MS, nowNanos, CarryMotion::easeOutCubic)
        gap.aim(0f, CarryDayRowGeometry.FOLD_GAP_MS, nowNanos, CarryMotion::easeInOutCubic)
    }

    public fun advance(nowNanos: Long) {
        exit.advance(nowNanos)
        gap.advance(nowNanos)
    }

    public companion object {
        private const val MIN_SCALE = 0.92f
        private const val FADE_BOOST = 1.4f

        // A row held in place until the given moment.
        public fun holding(until: Long): CarryRowFold = CarryRowFold().apply { holdUntil = until }

        // A row entering the list: starts fully folded and unfolds.
        public fun entering(nowNanos: Long): CarryRowFold {
            return CarryRowFold().apply {
                phase = Phase.BACK
                inPlace = true
                entrance = true
                // Both values are landed at 1 before being aimed at 0, so the entrance plays as
                // the fold in reverse. Here the gap uses easeOutCubic rather than fold's
                // easeInOutCubic.
                exit.land(1f)
                exit.aim(0f, 300f, nowNanos, CarryMotion::easeOutCubic)
                gap.land(1f)
                gap.aim(0f, CarryDayRowGeometry.FOLD_GAP_MS, nowNanos, CarryMotion::easeOutCubic)
            }
        }
    }
}
