/*
 * Turns alarm requests into AlarmManager calls. set tries an exact alarm when it is asked for and
 * allowed, and otherwise sets an inexact one. armCarry aims the carry broadcast at the next local
 * midnight. rearm re-arms the carry, the summary and the reminders together. Every call uses the
 * same carryIntent, so each new arm replaces the pending carry alarm instead of adding another.
 */
package com.dorvovik.carry

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Schedules the alarms that have to fire at a set time: the daily
 * carry, and the re-arm of the summary and the reminders.
 *
 * Exact alarms are used only when the app is allowed to schedule
 * them; otherwise, or when the platform refuses, the alarm falls
 * back to an inexact one.
 */
object CarryAlarms {

    private const val TAG = "CarryAlarms"

    /**
     * Below Android 12 no permission is needed, so this is always true there.
     */
    fun canExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager(context).canScheduleExactAlarms()

    /**
     * Returns whether the alarm went out exact. A failure to set even
     * the inexact alarm is logged and reported as false.
     */
    fun set(
        context: Context,
        atMs: Long,
        pending: PendingIntent,
        wantExact: Boolean,
        what: String
    ): Boolean {
        val am = alarmManager(context)
        // The permission is checked on every call, because the user can revoke it at any time.
        if (wantExact && canExact(context)) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending)
                Log.i(TAG, "$what: exact, ${stamp(atMs)}")
                return true
            } catch (e: SecurityException) {
                Log.w(TAG, "$what: exact refused, set inexact", e)
            }
        }
        // Reached when exact was not wanted, was not permitted, or was refused with a
        // SecurityException.
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending)
            Log.i(TAG, "$what: inexact, ${stamp(atMs)}")
        } catch (e: Exception) {
            Log.e(TAG, "$what: NOT SET for ${stamp(atMs)}", e)
        }
        // False covers both an inexact alarm and no alarm at all, so the caller cannot tell these
        // two apart.
        return false
    }

    /**
     * Arms the daily carry for the next local midnight, as an inexact
     * alarm.
     */
    fun armCarry(
        context: Context,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault()
    ) {
        set(context, nextMidnight(now, zone), carryIntent(context), false, "carry")
    }

    fun rearm(context: Context, why: String) {
        Log.i(TAG, "re-arm: $why")
        // armCarry runs before the two guarded arms and outside any try block.
        armCarry(context)

        // Each arm gets its own try/catch, so a throw in one never
        // stops the other from running.
        try {
            DailySummaryScheduler.arm(context)
        } catch (e: Exception) {
            Log.e(TAG, "re-arm: the summary failed", e)
        }
        try {
            CarryReminders.rearm(context)
        } catch (e: Exception) {
            Log.e(TAG, "re-arm: the reminders failed", e)
        }
    }

    /**
     * The fixed request code, action and target mean each call matches the same PendingIntent, so
     * setting it again replaces the earlier carry alarm.
     */
    fun carryIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, NativeUtilsModule.carrierIntentId,
        Intent(context, AlarmReceiver::class.java).setAction(NativeUtilsModule.carrierAction),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Day math on local calendar time instead of +24h in millis, so the
     * result is the next 00:00 in `zone` even across a DST change.
     */
    internal fun nextMidnight(now: Long, zone: TimeZone): Long = Calendar.getInstance(zone).apply {
        // For example, at 23:30 on day N the time moves to 23:30 on day N+1, then the clock fields
        // are cleared to 00:00 on day N+1.
        timeInMillis = now
        // The day is added before the time is cleared, so a call at exactly 00:00 gives the
        // following midnight, never now.
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Z adds the UTC offset, so logged times stay clear across zone changes. Locale.US keeps the
     * digits ASCII.
     */
    private fun stamp(ms: Long) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date(ms))
}
