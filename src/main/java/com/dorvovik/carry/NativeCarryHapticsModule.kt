/*
 * Plays haptic effects, named by JS, on the current activity's window. play posts one effect to
 * the main looper. playBeats schedules a sequence against a single uptime reading. Both translate
 * names through CarryHaptics and drop unknown ones, and perform does nothing when no activity
 * window exists.
 */
package com.dorvovik.carry

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.carry.turbomodules.NativeCarryHapticsSpec
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray

/**
 * Native glue for haptic feedback.
 */
class NativeCarryHapticsModule(private val reactContext: ReactApplicationContext) :
    NativeCarryHapticsSpec(reactContext) {

    private val main = Handler(Looper.getMainLooper())

    /** Performs the effect on the decorView of the current activity. */
    override fun play(effect: String) {
        // An effect this build doesn't know is a no-op.
        val constant = CarryHaptics.constantFor(effect) ?: return
        // Posted because performHapticFeedback is a view call and belongs on the main thread.
        main.post { perform(constant) }
    }

    /** One clock, then the main looper: each beat is posted for its moment
     *  after now; an overdue moment fires as soon as possible, in order. */
    override fun playBeats(effects: ReadableArray, atMs: ReadableArray) {
        val clock = SystemClock.uptimeMillis()
        // Pairs effects and times by index and stops at the shorter array, ignoring extra entries
        // in either.
        for (i in 0 until minOf(effects.size(), atMs.size())) {
            val constant = CarryHaptics.constantFor(effects.getString(i)) ?: continue
            // Example: a clock of 10000 with offsets 0, 80 and -5 gives times 10000, 10080 and
            // 10000. Negative offsets clamp to now, and fractional milliseconds are truncated.
            val at = clock + atMs.getDouble(i).toLong().coerceAtLeast(0L)
            main.postAtTime(Runnable { perform(constant) }, at)
        }
    }

    private fun perform(constant: Int) {
        // The view is resolved when the beat fires, so a beat that fires after the activity is
        // gone does nothing.
        val view = reactContext.currentActivity?.window?.decorView ?: return
        view.performHapticFeedback(constant)
    }
}
