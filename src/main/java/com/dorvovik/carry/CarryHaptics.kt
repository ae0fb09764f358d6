package com.dorvovik.carry

import android.os.Build
import android.view.HapticFeedbackConstants

/**
 * Pure mapping from a haptic effect name to an Android
 * `HapticFeedbackConstants` value.
 */
object CarryHaptics {
    /**
     * Returns the constant for [effect], or `null` for a null or unknown
     * effect.
     */
    fun constantFor(effect: String?): Int? = when (effect) {
        "heavy" -> HapticFeedbackConstants.LONG_PRESS
        // API 30+ (Android 11) constants, with older fallbacks.
        "warning" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        "error" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        "success" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
        "selection" -> HapticFeedbackConstants.CLOCK_TICK
        "light" -> HapticFeedbackConstants.CONTEXT_CLICK
        "medium" -> HapticFeedbackConstants.VIRTUAL_KEY
        "rigid" -> HapticFeedbackConstants.VIRTUAL_KEY
        "soft" -> HapticFeedbackConstants.CONTEXT_CLICK
        else -> null
    }
}
