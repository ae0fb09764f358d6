/*
 * Schedules, cancels and posts the once-a-day task summary notification. arm reads a time of day,
 * computes the fire time with trigger, and sets an alarm whose broadcast carries that time.
 * DailySummaryReceiver then calls delivered, posts through postSummaryIfNeeded and calls arm
 * again. Two SharedPreferences longs tie these runs together: the trigger last armed and the
 * trigger last delivered. Comparing them lets a missed alarm still fire today. pendingIntent
 * builds the same request code and action for arming and for cancelling, so both address one
 * alarm.
 */
package com.dorvovik.carry

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object DailySummaryScheduler {
    private const val PREFS = "carry_alarms"

    const val SUMMARY_ACTION = "DAILY_SUMMARY"
    /**
     * Request code used both for the alarm broadcast PendingIntent and for the activity
     * PendingIntent opened by tapping the notification.
     */
    const val SUMMARY_INTENT_ID = 7070
    const val SUMMARY_NOTIFICATION_ID = 7071
    const val EXTRA_AT = "at"

    /**
     * How long past its time a summary that was set but not delivered is still
     * aimed at today rather than tomorrow.
     */
    const val OWED_MS = 60L * 60L * 1000L

    const val CHANNEL_ID = "carry_daily_summary"
    private const val CHANNEL_NAME = "Daily Summary"
    private const val CHANNEL_DESCRIPTION = "A daily notification summarising your tasks."

    private const val TAG = "CARRY_LOG"
    /**
     * Trigger millis of the alarm last armed, removed on cancel. trigger compares it with the
     * delivered value to tell whether today's alarm is still owed.
     */
    private const val KEY_SET_AT = "summarySetAt"
    private const val KEY_DELIVERED_AT = "summaryDeliveredAt"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Ensure the "Daily Summary" channel exists. Idempotent.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is only created when absent, so the name, description and importance here
        // take effect on the first creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            ch.description = CHANNEL_DESCRIPTION
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Drop anything pending or still showing.
     */
    fun cancel(context: Context) {
        cancelAlarm(context)
        NotificationManagerCompat.from(context).cancel(SUMMARY_NOTIFICATION_ID)
    }

    private fun cancelAlarm(context: Context) {
        // Looked up with FLAG_NO_CREATE, so null means no alarm is armed, and only the stored set
        // time is cleared.
        val pending = pendingIntent(context, at = null)
        if (pending != null) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pending)
            // Cancelling the PendingIntent itself as well means later FLAG_NO_CREATE lookups no
            // longer find it.
            pending.cancel()
            Log.d(TAG, "Daily summary alarm cancelled")
        }
        // commit writes synchronously, so the removal is stored before the next arm or receiver
        // reads it.
        prefs(context).edit().remove(KEY_SET_AT).commit()
    }

    /**
     * Schedule the next daily summary. [handedTime] is an ISO-8601 string
     * (e.g. "1970-01-01T07:04:00.000Z"); when null or blank it is read from the
     * saved settings.
     *
     * When the saved settings have the summary off, anything previously
     * scheduled is cancelled; when they have no time, nothing is scheduled.
     */
    fun arm(
        context: Context,
        handedTime: String? = null,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ) {
        val raw: String
        if (!handedTime.isNullOrBlank()) {
            // A handed time is scheduled without consulting the saved settings.
            raw = handedTime
        } else {
            val settings = DatabaseManager.getInstance(context).getDailyNotificationSettings()
            if (!settings.enabled) {
                Log.d(TAG, "Daily summary disabled in settings; not scheduling")
                cancelAlarm(context)
                return
            }
            // When the summary is enabled but has no saved time, this returns without cancelling,
            // so any previously armed alarm stays in place.
            raw = settings.time ?: run {
                Log.w(TAG, "Daily summary enabled but no time set; skipping schedule")
                return
            }
        }

        // An unparseable time returns here, before any alarm is set or changed.
        val hm = parseHourMinute(raw, zone) ?: return
        val prefs = prefs(context)
        // Both values default to 0 when never stored, and 0 never matches a computed trigger. A
        // first arm therefore aims at today only if the time is still ahead.
        val setAt = prefs.getLong(KEY_SET_AT, 0L)
        val deliveredAt = prefs.getLong(KEY_DELIVERED_AT, 0L)
        val trigger = trigger(now, hm.first, hm.second, zone, setAt, deliveredAt)
        // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and replaces its extra
        // with this trigger, so the alarm and the stored set time agree.
        val pending = pendingIntent(context, at = trigger) ?: return

        // Record when it was set so a later run can tell whether it was delivered.
        CarryAlarms.set(context, trigger, pending, true, "daily summary")
        prefs.edit().putLong(KEY_SET_AT, trigger).commit()
    }

    /**
     * Record that the summary set at [at] was shown. When [at] is not positive,
     * the stored set time is recorded instead.
     */
    fun delivered(context: Context, at: Long) {
        val prefs = prefs(context)
        // When the broadcast carried no time, the receiver passes 0, and the stored set time is
        // used as the delivered one.
        val deliveredAt = if (at > 0L) at else prefs.getLong(KEY_SET_AT, 0L)
        prefs.edit().putLong(KEY_DELIVERED_AT, deliveredAt).commit()
    }

    /**
     * The millis to fire at: today's time if it is still ahead, or if it is the
     * one that was set, has not been delivered and is less than [OWED_MS]
     * overdue; otherwise the same time tomorrow.
     */
    internal fun trigger(
        nowMillis: Long,
        hour: Int,
        minute: Int,
        zone: TimeZone,
        setAt: Long,
        deliveredAt: Long,
    ): Long {
        // Moves now's date in zone by dayOffset, then sets the wall-clock hour and minute with
        // seconds and millis zeroed. Calendar rolls over month and year ends.
        fun atHm(dayOffset: Int): Long = Calendar.getInstance(zone).apply {
            timeInMillis = nowMillis
            add(Calendar.DATE, dayOffset)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        val today = atHm(0)
        // Example: the time is 07:00 and now is 07:20, so today is already past. If setAt equals
        // today's 07:00 and deliveredAt does not, the 20 minutes overdue are under OWED_MS, and
        // today's 07:00 is returned. At 08:05, or once it has been delivered, tomorrow's 07:00 is
        // returned.
        if (today > nowMillis ||
            (setAt == today && deliveredAt != today && (nowMillis - today) < OWED_MS)
        ) {
            return today
        }
        return atHm(1)
    }

    /**
     * Count what is carried and what is new today and post the summary.
     * Returns whether one was posted.
     */
    fun postSummaryIfNeeded(context: Context): Boolean {
        // Which tasks count as carried or new is decided by DatabaseManager. Only the two counts
        // are used here.
        val counts = DatabaseManager
            .getInstance(context)
            .getCarriedAndNewTaskCountsForToday()
        val carriedTasks = counts.carried
        val newTodayTasks = counts.newToday

        // Null means both counts are zero, so nothing is posted and the channel is not touched.
        val content = DailySummaryContent.forCounts(carriedTasks, newTodayTasks)
        if (content == null) {
            Log.d(TAG, "Daily summary: nothing to notify (carried=$carriedTasks, new=$newTodayTasks)")
            return false
        }

        ensureChannel(context)

        // Tapping the summary opens the app's launcher activity.
        val pm = context.packageManager
        // This is null when the package has no launcher activity, and the notification is then
        // posted without a tap action.
        val launchIntent: Intent? = pm.getLaunchIntentForPackage(context.packageName)
        // FLAG_UPDATE_CURRENT refreshes the stored launch intent on each post. FLAG_IMMUTABLE
        // keeps the receiving side from filling in the intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending: PendingIntent? = if (launchIntent != null) {
            PendingIntent.getActivity(context, SUMMARY_INTENT_ID, launchIntent, flags)
        } else null

        // The shared look; the title and the one summary line are what differ.
        val builder = CarryNotificationLook.apply(NotificationCompat.Builder(context, CHANNEL_ID), context)
            .setContentTitle(content.title)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // The body is only present in the mixed carried-and-new case. Otherwise the title is shown
        // alone.
        content.body?.let { builder.setContentText(it) }

        if (pending != null) {
            builder.setContentIntent(pending)
        }

        // notify can throw SecurityException when notification permission is not granted. It is
        // reported as not posted instead of propagating to the receiver.
        try {
            NotificationManagerCompat.from(context)
                .notify(SUMMARY_NOTIFICATION_ID, builder.build())
            Log.d(TAG, "Daily summary posted: title='${content.title}' body='${content.body}' (carried=$carriedTasks, new=$newTodayTasks)")
            return true
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot post daily summary: notification permission denied", e)
            return false
        }
    }

    private fun pendingIntent(context: Context, at: Long?): PendingIntent? {
        val intent = Intent(context, DailySummaryReceiver::class.java).apply {
            action = SUMMARY_ACTION
            // The set time travels with the alarm so the receiver can record
            // which one was delivered.
            if (at != null) putExtra(EXTRA_AT, at)
        }
        // Arming replaces any existing alarm. Cancel passes at = null and only
        // looks up an existing PendingIntent; matching ignores extras, so it
        // finds the armed one.
        val flags = if (at != null) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        }
        // The same request code and action each time make every call address one alarm, whichever
        // flags are used.
        return PendingIntent.getBroadcast(context, SUMMARY_INTENT_ID, intent, flags)
    }

    /**
     * Parse the hour and minute out of an ISO-8601 string, read as wall-clock
     * time in [zone]; the date is discarded. Falls back to reading "HH:mm"
     * directly from the text.
     *
     * Parse failures return null but never throw.
     */
    internal fun parseHourMinute(timeIso: String, zone: TimeZone): Pair<Int, Int>? {
        // The formats are tried in order: with millis and offset, with offset, then without
        // offset. XXX accepts a Z suffix or a +hh:mm offset, so only the last pattern reads the
        // text as wall-clock time in zone. For example, "1970-01-01T07:04:00.000Z" is taken as
        // 07:04 UTC and converted, giving 08:04 in a zone at UTC+1 on that date.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
        )
        for (pattern in formats) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.US)
                sdf.timeZone = zone
                // A mismatch throws ParseException, which is caught below. parse(String) need not
                // consume the whole text, so a pattern can also match text that has characters
                // after it.
                val date = sdf.parse(timeIso) ?: continue
                val cal = Calendar.getInstance(zone).apply { time = date }
                return cal.get(Calendar.HOUR_OF_DAY) to cal.get(Calendar.MINUTE)
            } catch (_: Exception) {
                // try next format
            }
        }
        // Last resort: pull hour and minute out of the time segment directly.
        val parts = timeIso.split(":")
        // Example: "07:04" splits into "07" and "04", giving 7 and 4. A full date such as
        // "2024-01-01T07:04" fails because the first part is not a number.
        if (parts.size >= 2) {
            val h = parts[0].toIntOrNull()
            // take(2) keeps only the two minute digits, so "7:04Z" still gives minute 4.
            val m = parts[1].take(2).toIntOrNull()
            if (h != null && m != null) return h to m
        }
        Log.w(TAG, "Could not parse daily summary time: $timeIso")
        return null
    }
}
