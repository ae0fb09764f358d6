/*
 * Handles the daily-summary alarm broadcast in three steps: it records the delivery, posts the
 * summary only if the saved settings still have it enabled, and re-arms the next alarm. Each later
 * step has its own try, so a failed post still re-arms.
 */
package com.dorvovik.carry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class DailySummaryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "DailySummaryReceiver triggered")
        // Recorded before arm runs, so trigger sees this alarm as delivered and picks tomorrow
        // instead of today's past time. A missing extra passes 0.
        DailySummaryScheduler.delivered(
            context,
            intent?.getLongExtra(DailySummaryScheduler.EXTRA_AT, 0L) ?: 0L,
        )

        // Act on what the settings say now, not what they said when the alarm
        // was set: the summary may have been switched off since.
        try {
            val enabled = DatabaseManager.getInstance(context)
                .getDailyNotificationSettings()
                .enabled
            if (enabled) {
                DailySummaryScheduler.postSummaryIfNeeded(context)
            } else {
                Log.i(TAG, "Daily summary switched off since it was set; not posted")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error posting daily summary", e)
        }

        // Schedule the next one whether or not one was posted.
        try {
            DailySummaryScheduler.arm(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error re-arming the daily summary", e)
        }
    }

    companion object {
        private const val TAG = "CARRY_LOG"
    }
}
