/*
 * Keeps one reminder per task in shared preferences and arms an exact alarm for it. When the alarm
 * comes back through the receiver, it checks the stored entry and the task's database row before
 * posting a notification. schedule parses the time, works out the alert minute with alertAt,
 * writes the entry and arms the alarm; cancel and drop undo both, and rearm re-arms from the
 * stored entries. The entry's fireAt also rides on the alarm as an extra, so fire can ignore an
 * alarm that a later schedule replaced. Posting and settle renumber the shown reminder
 * notifications so that only the newest carries the overdue count.
 */
package com.dorvovik.carry

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reminders: each task's reminder is kept on this device and armed as an exact alarm.
 *
 * Stored in shared preferences, one line per task that has a reminder, keyed by task id:
 *   { "title": "Call the plumber", "time": "2026-05-18T09:30:00Z",
 *     "offsetSec": 5400, "fireAt": 1779091200000 }
 * `time` is the reminder as the task has it; `fireAt` is the minute the alarm fires, already
 * rounded down to one (the reminder's own time when that minute has begun). An absent key means
 * no reminder; a line that no longer parses is removed when the entries are listed.
 *
 * When an alarm fires, the reminder is posted only if the stored entry still belongs to that
 * alarm and the task's row in the database is still open with the same reminder time.
 */
object CarryReminders {

    private const val PREFS = "carry_reminders"
    private const val TAG = "CarryReminders"

    /** One stored reminder. */
    data class Entry(
        val id: String,
        val title: String,
        val time: String,
        val offsetSec: Double,
        val fireAt: Long
    )

    const val CHANNEL_ID = "carry_reminders"
    private const val CHANNEL_NAME = "Reminders"
    private const val CHANNEL_DESCRIPTION = "A task's reminder, at the time you set."

    /** The action every reminder alarm fires with; the task id travels in the intent's data. */
    const val ACTION = "CARRY_REMINDER"
    /**
     * Scheme of the alarm intent's data URI; its scheme-specific part is the task id, which the
     * receiver reads back and which keeps each task's alarm intent distinct.
     */
    const val SCHEME = "carry-reminder"

    /** Extra carrying the minute the alarm was set for. */
    const val EXTRA_AT = "at"

    /**
     * Every task's alarm uses this one request code; the intents differ by their data URI, so each
     * task still gets its own PendingIntent, and scheduling a task again replaces that task's
     * alarm.
     */
    private const val INTENT_ID = 7073

    /** Every reminder notification carries this id, tagged by task id. */
    const val NOTIFICATION_ID = 7072

    private const val MINUTE_MS = 60_000L
    /**
     * How late a stored reminder may be when rearm runs and still ring rather than be dropped.
     */
    const val OWED_MS = 60 * MINUTE_MS

    /**
     * The moment the alarm fires: the reminder's time less its offset, rounded down to the minute
     * - unless that moment has already passed, in which case the reminder's own time is used,
     * rounded down too unless that would put it behind [now].
     */
    internal fun alertAt(dueMs: Long, offsetSec: Double, now: Long): Long {
        // Example: dueMs 10,000,000, offsetSec 90 and now 9,000,000 give raw 9,910,000, which
        // rounds down to 9,900,000, still ahead; with now 9,950,000 the alert's minute has begun,
        // so dueMs is used and rounds down to 9,960,000.
        val raw = Math.floorDiv(dueMs - (offsetSec * 1000).toLong(), MINUTE_MS) * MINUTE_MS
        val at = if (raw > now) raw else dueMs  // past the alert: fall back to the reminder's time
        val rounded = Math.floorDiv(at, MINUTE_MS) * MINUTE_MS
        return if (rounded > now) rounded else at  // a reminder later in this minute keeps its time
    }

    /** Reads `time` as an instant, an offset date-time, or a zone-less date-time taken as UTC
     *  (with a space allowed in place of the T). */
    internal fun parseInstant(time: String?): Long? {
        if (time.isNullOrBlank()) return null
        val s = time.trim()
        // The forms are tried from strictest to loosest, and each failure falls through to the
        // next; null comes back only when all three fail.
        try { return Instant.parse(s).toEpochMilli() } catch (_: Exception) {}                   // Z / with zone
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {} // T-separated offset
        try {
            // Replacing every space with T lets a date and time separated by a space parse; a
            // zone-less time is read as UTC, not in the device's zone.
            return LocalDateTime.parse(s.replace(' ', 'T'))
                .toInstant(ZoneOffset.UTC).toEpochMilli()                                      // a zone-less time
        } catch (_: Exception) {}
        return null
    }

    // --- pending.json -------------------------------------------------------------------------

    /** The reminders still ahead of [now], as a JSON array of id, time and offsetSec. */
    fun pendingJson(context: Context, now: Long = System.currentTimeMillis()): String {
        val arr = JSONArray()
        for (e in entries(context)) {
            // Entries already due stay stored; they are only left out of this list.
            if (e.fireAt <= now) continue  // already due; not pending
            arr.put(JSONObject().put("id", e.id).put("time", e.time).put("offsetSec", e.offsetSec))
        }
        return arr.toString()
    }

    /**
     * Re-arms every stored reminder. One still ahead is armed as set; one less than an hour late
     * is armed for its past minute, so it rings at once; one later than that is dropped.
     */
    fun rearm(context: Context, now: Long = System.currentTimeMillis()) {
        var armed = 0
        var owed = 0
        var dropped = 0
        // Held so that a schedule, cancel or fire running at the same time cannot change the
        // entries partway through the pass.
        synchronized(this) {
            for (e in entries(context)) when {
                e.fireAt > now -> { setAlarm(context, e.id, e.fireAt); armed++ }
                // Example: a fireAt 1,800,000 ms behind now is under OWED_MS of 3,600,000, so it
                // is armed for that past minute; exactly 3,600,000 behind falls to the drop
                // branch.
                now - e.fireAt < OWED_MS -> { setAlarm(context, e.id, e.fireAt); owed++ }  // triggers now
                else -> { drop(context, e.id); dropped++ }
            }
        }
        if (armed + owed + dropped > 0)
            Log.i(TAG, "re-armed $armed, owed $owed (ringing now), dropped $dropped (over an hour late)")
    }

    // --- schedule -----------------------------------------------------------------------------

    /**
     * Sets a task's reminder. Returns whether an alarm is now set. A reminder whose alert is
     * already behind [now] sets nothing and removes any stored one.
     */
    fun schedule(
        context: Context, id: String, title: String, time: String, offsetSec: Double,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        // A time that cannot be read leaves the stored reminder and its alarm as they are.
        val due = parseInstant(time)
        if (due == null) {
            Log.e(TAG, "$id: can't read the time '$time'; nothing changed")
            return false
        }
        val fireAt = alertAt(due, offsetSec, now)

        // The notification comes down even when the new time turns out to be past and nothing is
        // set.
        clearShown(context, id)  // any reminder shown for this task comes down
        synchronized(this) {
            // fireAt has already fallen back to the due time when only the offset's minute had
            // begun, so reaching this branch means the reminder's own time has passed.
            if (fireAt <= now) { drop(context, id); Log.i(TAG, "$id: its alert is behind it; nothing set"); return false }
            ensureChannel(context)
            // Written before the alarm is armed, so by the time the alarm can fire, the entry
            // holds the same fireAt the alarm carries.
            write(context, Entry(id, title, time, offsetSec, fireAt))
            setAlarm(context, id, fireAt)
            return true
        }
    }

    /** Done, deleted or moved to the past. Removes the stored entry and its alarm, and takes the
     *  shown notification down. */
    fun cancel(context: Context, id: String) {
        // drop also finds and cancels the task's alarm, and it works whether or not an entry was
        // stored.
        synchronized(this) { drop(context, id) }
        clearShown(context, id)
    }

    // --- fire ----------------------------------------------------------------------------------

    /**
     * An alarm that fired. The stored entry decides whether this alarm is still the task's
     * reminder; the database decides whether the task is still open, and supplies a fresh title.
     */
    fun fire(context: Context, id: String, at: Long, now: Long = System.currentTimeMillis()) {
        val entry = synchronized(this) {
            val e = entry(context, id)
            // An at of 0 skips the minute check, so any stored entry is accepted.
            if (e == null || (at != 0L && e.fireAt != at)) {
                // No entry, or one set for a different minute: not posted, and the entry is kept.
                Log.i(TAG, "$id: the alarm for $at is no longer this task's reminder; not posted")
                return
            }
            // Removed under the lock before any database check, so each alarm is consumed once: a
            // second delivery finds no entry and returns.
            prefs(context).edit().remove(id).commit()
            e
        }
        // An unreadable stored time falls back to now, both for the comparison below and for the
        // time the badge count is taken at.
        val dueMs = parseInstant(entry.time) ?: now

        // Posted only if the task is still open with the same reminder time.
        var title = entry.title
        try {
            val row = DatabaseManager.getInstance(context).getReminderRow(id)
            // The row's time is compared after parsing, so two spellings of the same instant, such
            // as one ending in Z and one in +00:00, still match.
            if (row == null || !row.open || parseInstant(row.time) != dueMs) {
                // The entry has already been removed above.
                Log.i(TAG, "$id: done, deleted or moved since it was set; not posted")
                return
            }
            // A missing or blank text in the row keeps the stored title.
            row.text?.takeIf { it.isNotBlank() }?.let { title = it }
        } catch (e: Exception) {
            // The database can't be read: post the reminder as it was stored.
            Log.e(TAG, "$id: SQLite unreadable; posting as set", e)
        }

        // The overdue count is taken at the later of now and the reminder's time, because an alarm
        // set with an offset fires before that time.
        post(context, id, title, asOfMs = maxOf(now, dueMs), now = now)
    }

    /**
     * Posts the reminder's notification and renumbers the badges of the reminders already shown.
     */
    private fun post(context: Context, id: String, title: String, asOfMs: Long, now: Long) {
        ensureChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java)

        // The other open reminders shown, oldest first; this one becomes the newest.
        val shown = openShown(context, nm).filter { it.tag != id }
        // Example: with two others shown and an overdue count of 5, the numbers are [0, 0, 3]; the
        // last number belongs to this new notification and the rest line up with shown.
        val numbers = badgeNumbers(shown.size + 1, overdueCount(context, asOfMs))

        val tap = Intent(Intent.ACTION_VIEW, Uri.parse("carry://task/$id"),
            context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A request code from the id's hash, together with FLAG_UPDATE_CURRENT, gives each task
        // its own tap intent and keeps its target current.
        val open = PendingIntent.getActivity(context, id.hashCode(), tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // setWhen(now) sets the when field that openShown sorts by, so on the next count this
        // notification sorts after those posted before it.
        val n = CarryNotificationLook.apply(
            NotificationCompat.Builder(context, CHANNEL_ID), context)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(now)
            .setNumber(numbers.last())
            .setContentIntent(open)
            .build()

        try {
            // The tag is the task id, so posting again for the same task replaces its
            // notification, and clearShown and openShown find it by that tag.
            NotificationManagerCompat.from(context).notify(id, NOTIFICATION_ID, n)
            Log.i(TAG, "$id: posted (badge ${numbers.last()} of ${shown.size + 1} shown)")
        } catch (e: SecurityException) {
            // Notifications turned off: logged, not a crash.
            Log.w(TAG, "$id: notifications are off; not posted", e)
            // Returns before renumbering, so the others keep their numbers when this one could not
            // be shown.
            return
        }

        renumber(nm, shown, numbers)
    }

    /**
     * Badge numbers for the shown reminders, oldest first: every one but the newest shows 0; the
     * newest shows the overdue count beyond the others shown, never below 0.
     */
    internal fun badgeNumbers(shown: Int, overdue: Int): IntArray =
        IntArray(shown) { i -> if (i == shown - 1) maxOf(0, overdue - (shown - 1)) else 0 }

    /** Re-counts the badges of the reminders still shown, as of [asOfMs]. Failures are logged. */
    fun settle(context: Context, asOfMs: Long = System.currentTimeMillis()) {
        try {
        val nm = context.getSystemService(NotificationManager::class.java)
        val shown = openShown(context, nm)
        // When nothing is shown there is nothing to renumber, and the overdue count is never
        // queried.
        if (shown.isEmpty()) return
        renumber(nm, shown, badgeNumbers(shown.size, overdueCount(context, asOfMs)))
        } catch (e: Exception) {
            Log.e(TAG, "settle failed", e)
        }
    }

    /** This app's reminder notifications still shown, oldest first. Those whose task is done or
     *  has no reminder are taken down; if the database can't be opened, all are kept. */
    private fun openShown(context: Context, nm: NotificationManager): List<StatusBarNotification> {
        // A database that cannot be opened leaves db null, and the filter below then keeps every
        // notification.
        val db = try { DatabaseManager.getInstance(context) } catch (_: Exception) { null }
        return nm.activeNotifications
            .filter { it.id == NOTIFICATION_ID && it.tag != null }
            .filter { sbn ->
                val row = db?.getReminderRow(sbn.tag)
                // A reminder whose row is gone, closed or without a time is cancelled as a side
                // effect of building this list, so every caller also clears stale notifications.
                if (db != null && (row == null || !row.open || row.time == null)) {
                    nm.cancel(sbn.tag, NOTIFICATION_ID)
                    Log.i(TAG, "${sbn.tag}: its task is done or has no reminder; taken down")
                    false
                } else true
            }
            // Oldest first, ties broken by post time.
            .sortedWith(compareBy({ it.notification.`when` }, { it.postTime }))
    }

    private fun renumber(nm: NotificationManager, shown: List<StatusBarNotification>, numbers: IntArray) {
        shown.forEachIndexed { i, sbn ->
            val n = numbers[i]
            val notification = sbn.notification
            // An unchanged number is skipped so that no notification is reposted without need.
            if (notification.number == n) return@forEachIndexed
            // The Notification taken from the active list is changed in place and posted again
            // under the same tag and id, with its content unchanged.
            notification.number = n
            // Only-alert-once keeps the repost from sounding or vibrating again.
            notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
            try { nm.notify(sbn.tag, sbn.id, notification) } catch (e: SecurityException) {
                Log.w(TAG, "${sbn.tag}: can't renumber", e)
            }
        }
    }

    /** Tasks with an overdue reminder as of [asOfMs]; 0 if the count fails. */
    private fun overdueCount(context: Context, asOfMs: Long): Int =
        try { DatabaseManager.getInstance(context).getOverdueReminderCount(asOfMs) }
        catch (e: Exception) { Log.e(TAG, "the overdue count failed", e); 0 }

    /** Takes down the shown reminder for this task. */
    private fun clearShown(context: Context, id: String) {
        // Cancels by tag and id together, so other tasks' notifications stay.
        NotificationManagerCompat.from(context).cancel(id, NOTIFICATION_ID)
    }

    /** Creates the channel if it does not exist; an existing one is left as it is. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // An existing channel returns early, so its current settings are kept.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESCRIPTION
        }
        nm.createNotificationChannel(channel)
    }

    // --- delivery cache -------------------------------------------------------------------------

    internal fun entries(context: Context): List<Entry> {
        val prefs = prefs(context)
        val out = mutableListOf<Entry>()
        for ((id, raw) in prefs.all) {
            // A value that is not a string, or one missing any of the four JSON fields, counts as
            // unreadable.
            val e = (raw as? String)?.let { parseEntry(id, it) }
            if (e != null) out.add(e)
            // A value that is not a readable entry is removed.
            else prefs.edit().remove(id).commit()
        }
        return out
    }

    /**
     * Reads one entry without the cleanup that entries does; an unreadable value comes back as
     * null and stays stored.
     */
    internal fun entry(context: Context, id: String): Entry? =
        prefs(context).getString(id, null)?.let { parseEntry(id, it) }

    /**
     * getString, getDouble and getLong throw on a missing or mistyped field, and that becomes null
     * here.
     */
    private fun parseEntry(id: String, json: String): Entry? = try {
        val o = JSONObject(json)
        Entry(id, o.getString("title"), o.getString("time"),
            o.getDouble("offsetSec"), o.getLong("fireAt"))
    } catch (_: Exception) { null }

    private fun write(context: Context, e: Entry) {
        val json = JSONObject().put("title", e.title).put("time", e.time)
            .put("offsetSec", e.offsetSec).put("fireAt", e.fireAt).toString()
        // commit writes synchronously, so a following read under the lock sees the new entry.
        prefs(context).edit().putString(e.id, json).commit()
    }

    /** Clear the stored entry and its pending alarm. */
    private fun drop(context: Context, id: String) {
        prefs(context).edit().remove(id).commit()
        // The lookup uses FLAG_NO_CREATE, so it returns null when the task has no alarm intent,
        // and then nothing is cancelled.
        val pi = alarmIntent(context, id, fireAt = null)
        if (pi != null) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pi)
            // Cancelling the PendingIntent as well means the next lookup for this id finds none.
            pi.cancel()
        }
    }

    /** Arm the reminder's exact alarm. */
    private fun setAlarm(context: Context, id: String, fireAt: Long) {
        // Creates or updates the intent with fireAt in EXTRA_AT, the extra that fire compares
        // against the stored fireAt.
        val pi = alarmIntent(context, id, fireAt) ?: return
        CarryAlarms.set(context, fireAt, pi, true, "reminder $id")
    }

    // --- intents -------------------------------------------------------------------------------

    /** With [fireAt], creates or updates the alarm's intent; without, only finds an existing one. */
    private fun alarmIntent(context: Context, id: String, fireAt: Long?): PendingIntent? {
        val i = Intent(context, CarryReminderReceiver::class.java)
            .setAction(ACTION)
            .setData(Uri.fromParts(SCHEME, id, null))
        fireAt?.let { i.putExtra(EXTRA_AT, it) }
        val flags = PendingIntent.FLAG_IMMUTABLE or
            // Without fireAt no extra is put, and the lookup still matches because extras play no
            // part in PendingIntent matching.
            if (fireAt != null) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        return PendingIntent.getBroadcast(context, INTENT_ID, i, flags)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
