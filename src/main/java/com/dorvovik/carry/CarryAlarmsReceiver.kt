/*
 * Filters incoming broadcasts down to the actions it handles. On a boot action it first runs the
 * carry directly, since AlarmManager alarms do not survive a reboot. It then re-arms every alarm,
 * passing the action along as the reason.
 */
package com.dorvovik.carry

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-arms the carry, summary and reminder alarms after a boot, an app
 * update, a change of the exact-alarm permission, or a change of the
 * time or time zone.
 */
class CarryAlarmsReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CarryAlarms"

        /**
         * Besides the standard boot action, this set matches two non-standard quick-boot action
         * strings as plain text.
         */
        private val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )

        /** Every action this receiver handles. */
        val ACTIONS = BOOT_ACTIONS + setOf(
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED
        )
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action returns without doing anything.
        val action = intent?.action ?: return
        // Any action outside ACTIONS is ignored, even when the manifest delivers it.
        if (action !in ACTIONS) return

        if (action in BOOT_ACTIONS) {
            // Carry pending tasks at boot before re-arming.
            try {
                // Only a log records the result here. Unlike AlarmReceiver, no event is sent and
                // no telemetry is written.
                if (DatabaseManager.getInstance(context).carryTasksAndGetDelta() != null) {
                    Log.i(TAG, "carried at boot")
                }
            } catch (e: Exception) {
                Log.e(TAG, "the carry at boot failed", e)
            }
        }

        // The action string is passed as the reason, which rearm logs.
        CarryAlarms.rearm(context, action)
    }
}
