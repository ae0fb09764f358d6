/*
 * Maps the two feedback kinds onto the platform's context-click and clock-tick haptic constants,
 * performed on the given view.
 */
package com.dorvovik.carry.toast.util

import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback for the toasts; each call does nothing unless [enabled] is set.
 */
object ToastHaptics {
  /** Light click feedback. */
  fun light(view: View, enabled: Boolean) {
    if (enabled) view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
  }
  /** Selection tick feedback. */
  fun selection(view: View, enabled: Boolean) {
    if (enabled) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
  }
}
