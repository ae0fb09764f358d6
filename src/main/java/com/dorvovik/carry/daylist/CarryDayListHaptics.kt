/*
 * Plays the lift, slot and drop cues as view haptics, choosing each constant once by SDK level.
 * Every cue goes through `play`, which skips everything when disabled. Otherwise it performs the
 * feedback and then notifies the optional `heard` hook.
 */
package com.dorvovik.carry.daylist

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Drag haptics via [View.performHapticFeedback]; each call is gated on its `enabled` flag.
 */
object CarryDayListHaptics {
    /**
     * On SDKs before R, the gesture constants are absent, so older key-press constants stand in.
     */
    private val LIFT: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.GESTURE_START
        else HapticFeedbackConstants.VIRTUAL_KEY

    private const val SLOT = HapticFeedbackConstants.CLOCK_TICK

    private val DROP: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.GESTURE_END
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) HapticFeedbackConstants.VIRTUAL_KEY_RELEASE
        else HapticFeedbackConstants.CLOCK_TICK

    /** Hook called with the cue name after each played haptic. */
    var heard: ((String) -> Unit)? = null

    /** Pick-up cue. */
    fun lift(view: View, enabled: Boolean) = play(view, LIFT, "lift", enabled)

    /** Slot-change cue. */
    fun slot(view: View, enabled: Boolean) = play(view, SLOT, "slot", enabled)

    /** Drop cue. */
    fun drop(view: View, enabled: Boolean) = play(view, DROP, "drop", enabled)

    private fun play(view: View, constant: Int, name: String, enabled: Boolean) {
        if (!enabled) return
        view.performHapticFeedback(constant)
        // The hook fires whenever the cue is enabled, whatever `performHapticFeedback` returned.
        heard?.invoke(name)
    }
}
