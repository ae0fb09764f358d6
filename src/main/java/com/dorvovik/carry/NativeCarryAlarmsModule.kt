/*
 * Exposes exact-alarm permission helpers to JS as the NativeCarryAlarms turbo module.
 * getExactAlarmAccess reports the current state from CarryAlarms. takeExactAlarmAsk hands out a
 * one-time ask, kept as a flag in shared preferences. openExactAlarmSettings only opens a system
 * page, so JS must query access again to learn the outcome.
 */
package com.dorvovik.carry

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.carry.turbomodules.NativeCarryAlarmsSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Native glue for the exact-alarm permission.
 */
class NativeCarryAlarmsModule(private val reactContext: ReactApplicationContext) :
    NativeCarryAlarmsSpec(reactContext) {

    override fun getExactAlarmAccess(promise: Promise) {
        promise.resolve(if (CarryAlarms.canExact(reactContext)) "granted" else "denied")
    }

    // Resolves true only the first time: the ask is spent once taken.
    override fun takeExactAlarmAsk(promise: Promise) {
        val prefs = reactContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val spent = prefs.getBoolean(KEY_ASK_SPENT, false)
        // commit writes synchronously, so the flag is on disk before the promise resolves. Two
        // calls in a row get true and then false, including across restarts.
        if (!spent) prefs.edit().putBoolean(KEY_ASK_SPENT, true).commit()
        promise.resolve(!spent)
    }

    /** Opens the exact-alarm settings page, falling back to the app's details page.
     *  Reports no verdict; [getExactAlarmAccess] is the only word on how it went. */
    override fun openExactAlarmSettings() {
        // The exact-alarm settings action exists only from Android 12 (API 31), so older devices
        // open nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // The package: URI points both candidate pages at this app.
        val self = Uri.fromParts("package", reactContext.packageName, null)
        for (intent in listOf(
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, self),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, self),
        )) {
            try {
                start(intent)
                return
            } catch (missing: ActivityNotFoundException) {
                // No such page on this device: try the next one.
                Log.w(TAG, "no page for ${intent.action}", missing)
            }
        }
    }

    private fun start(intent: Intent) {
        val current = reactContext.currentActivity
        if (current != null) { current.startActivity(intent); return }
        // With no foreground activity, the start goes through the application context, and that
        // requires FLAG_ACTIVITY_NEW_TASK.
        reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun hasTaskReminders(): Boolean = true

    companion object {
        private const val PREFS = "carry_alarms"
        private const val KEY_ASK_SPENT = "exactAlarmAskSpent"
        private const val TAG = "CarryAlarms"
    }
}
