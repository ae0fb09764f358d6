/*
 * Turns touches on a toast card into drag, press and dismiss decisions. install sets one touch
 * listener. Its DOWN branch resets the per-gesture state and starts a VelocityTracker. MOVE locks
 * an axis and feeds offsets from dragOffset to the animator. UP reads the velocity, then either
 * reports a press, asks swipeExit for an exit or snaps the card back. The axis, start point,
 * tracker and dismiss-line flag are shared by these branches and only mean something between one
 * DOWN and its UP or CANCEL.
 */
package com.dorvovik.carry.toast.gesture

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.dorvovik.carry.toast.anim.CardAnimator
import com.dorvovik.carry.toast.anim.ToastExit
import com.dorvovik.carry.toast.util.Density
import com.dorvovik.carry.toast.util.ToastHaptics
import kotlin.math.abs
import kotlin.math.max

/**
 * Drag/swipe gesture layer for the card view.
 *
 * This class translates raw touches into animator calls and reports presses and dismissals to its
 * callbacks.
 *
 * Axis discipline: whichever axis is dominant once the finger moves past a small slop threshold
 * locks in for the rest of the drag. When swipe-dismiss is enabled the dominant axis also
 * determines the dismissal direction. When it is disabled the card is never dragged.
 *
 * Rubber banding: on the vertical axis, a DOWN drag (the non-dismissing direction) progressively
 * resists itself with a hyperbolic curve that approaches but never reaches the travel distance.
 *
 * Dismissal: on `ACTION_UP`, the gesture is classified as a dismissal when the projected position
 * (current displacement plus 0.2× velocity) crosses half the travel, OR when the *current* velocity
 * itself is already beyond [SWIPE_VELOCITY_THRESHOLD_DP_S] in the dismiss direction — i.e. a flick
 * fast enough to commit on its own. The gesture layer only reports the chosen [ToastExit] and the
 * velocity via [onDismissRequested].
 */
internal class ToastGestureHandler(
    private val animator: CardAnimator,
    private val density: Density,
    private val screenWidthPx: Float,
    private val enableSwipeDismiss: Boolean,
    private val hapticsEnabled: () -> Boolean,
    private val onDismissRequested: (ToastExit, velocityPxPerS: Float) -> Unit,
    /** Fired when a touch qualifies as a press — a clean DOWN→UP that never turned into a drag. */
    private val onPress: () -> Unit,
) {
    /**
     * Stays null until the slop is exceeded; a null value at UP is what makes the touch count as a
     * press.
     */
    private var axis: Axis? = null
    /**
     * Raw screen coordinates, so the measured displacement does not shift as the card itself is
     * translated during the drag.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var velocityTracker: VelocityTracker? = null
    /**
     * Makes the selection haptic fire only once per gesture, when the drag first reaches the
     * dismiss line; cleared on DOWN.
     */
    private var crossedDismissLine = false

    /** Installs the touch listener on [card]. */
    fun install(card: View) {
        card.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.rawX
                    touchStartY = event.rawY
                    axis = null
                    crossedDismissLine = false
                    velocityTracker?.recycle()
                    // Any tracker left from a gesture that never reached UP or CANCEL is recycled
                    // before a fresh one is obtained, and the DOWN event seeds it.
                    velocityTracker = VelocityTracker.obtain().apply { addRawMovement(event) }
                    // Returning true on DOWN claims the gesture, so the following MOVE, UP and
                    // CANCEL events are delivered to this listener.
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    velocityTracker?.addRawMovement(event)

                    val dx = event.rawX - touchStartX
                    val dy = event.rawY - touchStartY

                    if (axis == null && max(abs(dx), abs(dy)) > density.dp(DRAG_SLOP_THRESHOLD_DP)) {
                        // The comparison is strict, so an exact tie such as dx 8, dy -8 locks Y.
                        axis = if (abs(dx) > abs(dy)) Axis.X else Axis.Y
                    }

                    val lockedAxis = axis
                    if (enableSwipeDismiss && lockedAxis != null) {
                        val translation = if (lockedAxis == Axis.X) dx else dy
                        val travel = travel(lockedAxis, v)
                        // Only the locked axis moves; the other axis is passed as zero, so a
                        // diagonal drag slides along one line.
                        val dragged = dragOffset(lockedAxis, translation, travel)
                        if (lockedAxis == Axis.X) {
                            animator.applyDrag(offsetXPx = dragged, offsetYPx = 0f)
                        } else {
                            animator.applyDrag(offsetXPx = 0f, offsetYPx = dragged)
                        }

                        // Horizontal drags dismiss either way; vertical drags only dismiss upwards.
                        val crossed = if (lockedAxis == Axis.X) {
                            // With a 1080 px screen the line sits 540 px to either side.
                            abs(dragged) >= travel / 2f
                        } else {
                            // Tested on the rubber-banded offset, so a downward drag can never
                            // cross.
                            -dragged >= travel / 2f
                        }
                        if (!crossedDismissLine && crossed) {
                            crossedDismissLine = true
                            ToastHaptics.selection(v, hapticsEnabled())
                        }
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    velocityTracker?.addRawMovement(event)
                    val tracker = velocityTracker
                    // A unit of 1000 gives velocities in pixels per second, the unit passed on to
                    // onDismissRequested and snapBack.
                    tracker?.computeCurrentVelocity(1000)
                    val velocityX = tracker?.xVelocity ?: 0f
                    val velocityY = tracker?.yVelocity ?: 0f
                    tracker?.recycle()
                    // Nulled after recycling so a later CANCEL or DOWN does not recycle the same
                    // tracker again.
                    velocityTracker = null

                    val lockedAxis = axis
                    axis = null

                    if (lockedAxis == null) {
                        // A quick tap: the drag slop never fired, so this DOWN→UP never settled into
                        // a gesture. That is a press.
                        ToastHaptics.light(v, hapticsEnabled())
                        onPress()
                    } else if (enableSwipeDismiss) {
                        // Recomputed from the UP event's own coordinates rather than the last
                        // MOVE, so the final finger movement is included.
                        val translation = if (lockedAxis == Axis.X) {
                            event.rawX - touchStartX
                        } else {
                            event.rawY - touchStartY
                        }
                        val travel = travel(lockedAxis, v)
                        val committedVelocity = if (lockedAxis == Axis.X) velocityX else velocityY
                        val dragged = dragOffset(lockedAxis, translation, travel)
                        // A null result means neither the projected distance nor the velocity
                        // committed, and the card is sent back.
                        val exit = swipeExit(lockedAxis, dragged, committedVelocity, travel)
                        if (exit != null) {
                            onDismissRequested(exit, committedVelocity)
                        } else if (lockedAxis == Axis.X) {
                            // Only the locked axis's velocity is handed over, matching the single
                            // axis the card was dragged on.
                            animator.snapBack(velocityXPxPerS = velocityX, velocityYPxPerS = 0f)
                        } else {
                            animator.snapBack(velocityXPxPerS = 0f, velocityYPxPerS = velocityY)
                        }
                    }
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    velocityTracker?.recycle()
                    velocityTracker = null
                    axis = null
                    // A cancelled gesture carries no reliable velocity, so the card returns from
                    // rest.
                    animator.snapBack(velocityXPxPerS = 0f, velocityYPxPerS = 0f)
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Feeds [event] to the tracker in raw screen coordinates: the card follows the finger during a
     * drag, so its own coordinates barely change and would give next to no velocity.
     */
    private fun VelocityTracker.addRawMovement(event: MotionEvent) {
        val raw = MotionEvent.obtain(event)
        raw.setLocation(event.rawX, event.rawY)
        addMovement(raw)
        raw.recycle()
    }

    private fun travel(axis: Axis, card: View): Float = if (axis == Axis.X) {
        screenWidthPx
    } else {
        (card.top + card.height).toFloat()
    }

    /**
     * Applies rubber-banding on the non-dismissing direction. Horizontal translation and upward
     * vertical translation pass straight through. A downward vertical translation is mapped through
     * a hyperbolic curve that approaches but never reaches [travel], so the card never moves "too
     * far" in a direction it isn't supposed to without needing a hard clamp.
     */
    private fun dragOffset(axis: Axis, translation: Float, travel: Float): Float {
        if (axis == Axis.X) return translation

        val isDismissingDirection = translation <= 0f
        // A travel of zero or less would break the division in the curve, so the raw translation
        // is returned instead.
        if (isDismissingDirection || travel <= 0f) return translation

        // Worked example: travel 1000, translation 500 gives 500 × 0.55 / 1000 = 0.275, then 1 −
        // 1/1.275 ≈ 0.216, so the card shows about 216 px.
        val asymptotic = 1f - (1f / ((translation * RUBBER_BANDING_COEFFICIENT / travel) + 1f))
        return asymptotic * travel
    }

    private fun swipeExit(
        axis: Axis,
        dragged: Float,
        velocityPxPerS: Float,
        travel: Float,
    ): ToastExit? {
        val threshold = density.dp(SWIPE_VELOCITY_THRESHOLD_DP_S)
        // The velocity is turned into extra distance. For example, dragged 300 at 1500 px/s
        // projects to 600, which is past half of a 1080 px width, so the result is RIGHT even when
        // 1500 is below the velocity threshold.
        val projected = dragged + velocityPxPerS * PROJECTION_SECONDS

        return if (axis == Axis.X) {
            when {
                // A fast-enough flick commits on its own; below that it needs the projected push to
                // cross the distance threshold.
                velocityPxPerS > threshold -> ToastExit.RIGHT
                velocityPxPerS < -threshold -> ToastExit.LEFT
                projected > travel / 2f -> ToastExit.RIGHT
                projected < -travel / 2f -> ToastExit.LEFT
                else -> null
            }
        } else {
            when {
                // Only UP can come out of the vertical branch; downward drags and flicks always
                // fall through to null.
                projected < -travel / 2f -> ToastExit.UP
                velocityPxPerS < -threshold -> ToastExit.UP
                else -> null
            }
        }
    }

    private enum class Axis { X, Y }

    private companion object {
        const val DRAG_SLOP_THRESHOLD_DP = 6f
        /**
         * Sets the curve's starting slope: near zero the card moves about 0.55 px per pixel of
         * finger movement, and less as the drag grows.
         */
        const val RUBBER_BANDING_COEFFICIENT = 0.55f
        const val PROJECTION_SECONDS = 0.2f
        const val SWIPE_VELOCITY_THRESHOLD_DP_S = 800f
    }
}
