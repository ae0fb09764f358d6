/*
 * Moves one toast card with spring physics through enter, drag, snap-back and dismiss. When
 * reduceMotion returns true, it uses short fades or places the card instantly instead. The entry
 * points stop what is running first: show, dismiss and snapBack call cancel, which also halts the
 * view's property animator, while applyDrag stops only springs. Running springs are kept in a
 * shared list so they can be cancelled, and a spring's onEnd runs only when it finishes, not when
 * it is cancelled.
 */
package com.dorvovik.carry.toast.anim

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import com.dorvovik.carry.toast.util.Density
import com.dorvovik.carry.toast.util.ToastConstants
import kotlin.math.max
import kotlin.math.min

/**
 * The toast's card motion: arrive, leave, follow a thumb, and spring back, animating
 * the single card [card] with spring curves.
 *
 * Translation runs on one spring layer: every spring is tracked so it can be cancelled
 * before a new one takes over. The card enters by springing down from above its resting
 * position and leaves by springing off the top or a side, seeded with the finger's
 * release velocity. With reduced motion it only fades.
 */
class CardAnimator(
    private val card: View,
    density: Density,
    /** The card's resting top offset within the frame. */
    private val topPx: Float,
    private val screenWidthPx: Float,
    /** Floor for the card height used for the park distance. */
    private val parkHeightPx: Float,
    /** Live motion-reduction signal, read at start time. */
    private val reduceMotion: () -> Boolean,
) {

    /** Extra clearance past the top edge / screen edge so the card is fully out of view. */
    private val reachPx = density.dp(ToastConstants.SHADOW_REACH_DP)

    /**
     * Springs now running. Each one removes itself from this list when it ends, whether it
     * finished or was cancelled.
     */
    private val springs = mutableListOf<SpringAnimation>()

    /** The card's translationY when fully off-screen above the frame edge. Uses the larger of its
     *  measured height and [parkHeightPx]. */
    private val parkedY: Float get() = -(topPx + maxOf(card.height.toFloat(), parkHeightPx) + reachPx)

    /** Spring the card down from above into its resting position. */
    fun show() {
        cancel()
        // Clears any sideways offset left by a drag or a side exit, since the enter spring moves
        // only Y.
        card.translationX = 0f
        if (reduceMotion()) {
            // No travel, no overshoot: resting position, a gentle fade.
            card.translationY = 0f
            card.alpha = 0f
            card.animate().alpha(1f).setDuration(ToastConstants.REDUCED_FADE_MS).start()
            return
        }
        card.alpha = 1f
        // Worked example: with topPx 100, a 60 px card under a 120 px parkHeightPx floor and a
        // reachPx of 40, the card starts at -(100 + 120 + 40) = -260 and springs to 0.
        card.translationY = parkedY
        spring(DynamicAnimation.TRANSLATION_Y, 0f, SETTLE_DAMPING, SETTLE_STIFFNESS, startVelocity = 0f, onEnd = null)
    }

    /**
     * Spring the card off its [side] and park it. The card's current position and the
     * finger's [velocityPxPerS] (leave-axis, pixels/sec) carry through.
     */
    fun dismiss(side: ToastExit, velocityPxPerS: Float, onEnd: () -> Unit) {
        cancel()
        // Built as a lambda so the same reset runs after the fade and at the end of the spring. It
        // also zeroes X, so a side exit ends parked above the frame, not beside it.
        val park = {
            // Reset to the parked position, then report.
            card.translationX = 0f
            card.translationY = parkedY
            onEnd()
        }
        if (reduceMotion()) {
            card.animate().alpha(0f).setDuration(ToastConstants.REDUCED_FADE_MS).withEndAction { park() }.start()
            return
        }
        when (side) {
            // Toward the finger's motion: upward is negative px/s, sideways positive on
            // the right leg and negative on the left.
            ToastExit.UP -> spring(
                DynamicAnimation.TRANSLATION_Y, parkedY, DISMISS_DAMPING, DISMISS_STIFFNESS,
                startVelocity = min(velocityPxPerS, 0f), park,
            )
            // Clamping drops velocity that points away from the exit. On a left exit, a release of
            // +500 px/s becomes 0 and the spring starts from rest, while -1200 px/s is kept.
            ToastExit.LEFT -> spring(
                DynamicAnimation.TRANSLATION_X, -(screenWidthPx + reachPx), DISMISS_DAMPING, DISMISS_STIFFNESS,
                startVelocity = min(velocityPxPerS, 0f), park,
            )
            ToastExit.RIGHT -> spring(
                DynamicAnimation.TRANSLATION_X, screenWidthPx + reachPx, DISMISS_DAMPING, DISMISS_STIFFNESS,
                startVelocity = max(velocityPxPerS, 0f), park,
            )
        }
    }

    /**
     * Track the finger: set the card's offset directly, cancelling any spring in flight so
     * it can't fight the drag.
     */
    fun applyDrag(offsetXPx: Float, offsetYPx: Float) {
        // Only springs are cancelled, not the view's property animator, so a fade started by show
        // or dismiss keeps running during a drag.
        cancelSprings()
        card.translationX = offsetXPx
        card.translationY = offsetYPx
    }

    /** Spring the card back to rest, handing each axis the finger's release velocity. */
    fun snapBack(velocityXPxPerS: Float, velocityYPxPerS: Float) {
        cancel()
        if (reduceMotion()) {
            card.translationX = 0f
            card.translationY = 0f
            return
        }
        // Each axis gets its own spring and its own release velocity, so X and Y can overshoot
        // independently.
        spring(DynamicAnimation.TRANSLATION_X, 0f, SETTLE_DAMPING, SETTLE_STIFFNESS, velocityXPxPerS, onEnd = null)
        spring(DynamicAnimation.TRANSLATION_Y, 0f, SETTLE_DAMPING, SETTLE_STIFFNESS, velocityYPxPerS, onEnd = null)
    }

    /** Stop whatever is in flight. */
    fun cancel() {
        cancelSprings()
        card.animate().cancel()
    }

    private fun cancelSprings() {
        // cancel() reports to each animation's end listener, which removes it from springs, so the
        // loop walks a copy instead of the list being changed.
        springs.toList().forEach(SpringAnimation::cancel)
        springs.clear()
    }

    private fun spring(
        property: DynamicAnimation.ViewProperty,
        target: Float,
        dampingRatio: Float,
        stiffness: Float,
        startVelocity: Float,
        onEnd: (() -> Unit)?,
    ) {
        val animation = SpringAnimation(card, property, target).apply {
            spring.setDampingRatio(dampingRatio)
            spring.setStiffness(stiffness)
            setStartVelocity(startVelocity)
        }
        // The canceled flag keeps onEnd from running when cancel or a drag interrupts the spring.
        animation.addEndListener { ended, canceled, _, _ ->
            springs.removeAll { it === ended }
            if (!canceled) onEnd?.invoke()
        }
        springs.add(animation)
        animation.start()
    }

    private companion object {
        // Settle spring for the enter and snap-back; a stiffer one for the dismiss.
        const val SETTLE_DAMPING = 0.75f
        const val SETTLE_STIFFNESS = 247f
        const val DISMISS_DAMPING = 0.8f
        const val DISMISS_STIFFNESS = 632f
    }
}
