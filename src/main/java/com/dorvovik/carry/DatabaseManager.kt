/*
 * Wraps one shared read-write SQLite connection to carryMain.sqlite and serves notification
 * queries and the daily carry-forward of notes and tasks. The companion object creates the single
 * instance lazily, and the constructor opens the database and sets a lock wait. Reminder and daily
 * counts leave out tasks on hidden lists, using a per-list prefs query that falls back to the
 * list's own flag if it throws. The carry moves notes first, then rewrites open tasks dated before
 * today to today in one transaction and returns them as a hand-built JSON string. All date checks
 * are SQL string comparisons, so stored dates must use the same ISO-style layout as the values
 * bound here.
 */
package com.dorvovik.carry

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import androidx.core.database.getStringOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class DatabaseManager private constructor(context: Context) {

    private val db: SQLiteDatabase

    companion object {
        private const val TAG = "DatabaseManager"
        private const val DB_NAME = "carryMain.sqlite"

        /**
         * A prefs row wins when present. Without one, the list's own hiddenFromAll counts only if
         * ownerId is null. For example, a list with an ownerId, hiddenFromAll = 1 and no prefs row
         * gives COALESCE(NULL, 0) = 0, so it stays visible.
         */
        private const val HIDDEN_LIST_IDS_SQL = """
            SELECT l.id
              FROM lists l LEFT JOIN list_user_prefs p ON p.listId = l.id
             WHERE l.deletedAt IS NULL
               AND COALESCE(p.hiddenFromAll, CASE WHEN l.ownerId IS NULL THEN l.hiddenFromAll ELSE 0 END) = 1
        """
        /**
         * Runs only when the prefs query throws SQLiteException, and then uses just the list's own
         * flag, whoever owns it.
         */
        private const val HIDDEN_LIST_IDS_LEGACY_SQL =
            "SELECT id FROM lists WHERE hiddenFromAll = 1 AND deletedAt IS NULL"

        /**
         * The hidden-list clause is appended after this text, so its single placeholder must stay
         * first to match the argument order. LIKE '%Z' keeps only UTC instants, and `time <= ?`
         * compares them as text against a timestamp in the same millisecond layout.
         */
        const val OVERDUE_REMINDERS_SQL = """
            SELECT COUNT(*) FROM tasks
            WHERE (completed = 0 OR completed IS NULL)
              AND deletedAt IS NULL
              AND time IS NOT NULL
              AND time LIKE '%Z'
              AND time <= ?
        """

        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: DatabaseManager? = null

        /**
         * Double-checked locking builds at most one instance. The application context is kept, so
         * no Activity is held by the singleton.
         */
        fun getInstance(context: Context): DatabaseManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DatabaseManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * Formats in the device's default time zone, so "today" is the local calendar date, unlike
         * the UTC instant used for reminders. A new formatter is made on each call because
         * SimpleDateFormat is not thread-safe.
         */
        fun todayDateString(): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return sdf.format(Date())
        }
    }

    init {
        val dbPath = context.getDatabasePath(DB_NAME).absolutePath
        // No create flag is passed, so opening fails unless the database file already exists.
        db = SQLiteDatabase.openDatabase(
            dbPath,
            null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
        )
        // busy_timeout makes a locked write wait up to 5000 ms before failing. If setting it
        // fails, the error is only logged and the connection is still used.
        try {
            // The PRAGMA only runs once the cursor is moved.
            db.rawQuery("PRAGMA busy_timeout = 5000", null).use { it.moveToFirst() }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set busy_timeout", e)
        }
        Log.d(TAG, "Opened database at $dbPath")
    }

    /**
     * Counts open reminders whose `tasks.time` is an absolute UTC instant (ends with `Z`) at or before
     * [asOfMs], leaving out tasks on hidden lists.
     */
    fun getOverdueReminderCount(asOfMs: Long): Int {
        // Pinned to UTC with milliseconds and a trailing Z, so the bound value compares as text
        // against stored times of the same form.
        val nowIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(asOfMs))
        val hiddenIds = getHiddenListIds()
        // Adds one placeholder per hidden id; two ids give "NOT IN (?, ?)". The listId IS NULL
        // test keeps tasks with no list, because NOT IN on a NULL listId evaluates to NULL and
        // would drop them.
        val excludeHiddenClause = if (hiddenIds.isEmpty()) "" else
            "AND (listId IS NULL OR listId NOT IN (${hiddenIds.joinToString(", ") { "?" }}))"
        // nowIso comes first and the hidden ids follow, in the same order as the placeholders.
        val args = arrayOf(nowIso) + hiddenIds

        return db.rawQuery(
            OVERDUE_REMINDERS_SQL + " " + excludeHiddenClause,
            args
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** One reminder's text, absolute `time` (UTC ISO), and completed/deleted state. */
    data class ReminderRow(
        val text: String?,
        val time: String?,
        val completed: Boolean,
        val deleted: Boolean
    ) {
        val open: Boolean get() = !completed && !deleted
    }

    /** Looks up a single reminder row by id, or `null` if no such row exists on this device. */
    fun getReminderRow(id: String): ReminderRow? {
        val args = arrayOf(id)
        return db.rawQuery(
            "SELECT text, time, completed, deletedAt FROM tasks WHERE id = ? LIMIT 1",
            args
        ).use { c ->
            if (!c.moveToFirst()) return@use null
            // A NULL completed column reads as not completed, and any non-null deletedAt marks the
            // row as deleted.
            ReminderRow(
                text = c.getStringOrNull(0),
                time = c.getStringOrNull(1),
                completed = !c.isNull(2) && c.getInt(2) != 0,
                deleted = !c.isNull(3)
            )
        }
    }

    data class DailyTaskCounts(val carried: Int, val newToday: Int)

    /** Daily notification settings read from the single settings row. */
    data class DailyNotificationSettings(
        val uuid: String?,
        val time: String?,
        val enabled: Boolean
    )

    /** Ids of lists hidden from "All"; falls back to the list's own flag if the prefs query fails. */
    private fun getHiddenListIds(): List<String> =
        try {
            readIds(HIDDEN_LIST_IDS_SQL)
        } catch (e: SQLiteException) {
            Log.w(TAG, "[getHiddenListIds] prefs query failed (${e.message}); reading the owner's hides")
            readIds(HIDDEN_LIST_IDS_LEGACY_SQL)
        }

    /**
     * Rows with a NULL id are skipped, so the list holds only real ids.
     */
    private fun readIds(sql: String): List<String> {
        val ids = mutableListOf<String>()
        db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                if (!c.isNull(0)) ids.add(c.getString(0))
            }
        }
        return ids
    }

    /**
     * Counts open tasks on visible lists: [DailyTaskCounts.carried] are those dated up to today and created
     * before today, [DailyTaskCounts.newToday] are those dated today and created today.
     */
    fun getCarriedAndNewTaskCountsForToday(): DailyTaskCounts {
        val today = todayDateString()
        // The start of the local today, written in UTC like createdDate, carries no zone suffix
        // and is compared as text. A createdDate on today, such as "<today>T08:15:00.000Z", sorts
        // at or after it, while any earlier day sorts before it.
        val startOfToday = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(today)!!)
        val hiddenIds = getHiddenListIds()
        val excludeHiddenClause = if (hiddenIds.isEmpty()) "" else
            "AND (listId IS NULL OR listId NOT IN (${hiddenIds.joinToString(", ") { "?" }}))"

        // Carried counts tasks dated today or earlier but created before today, and tasks with a
        // NULL createdDate count here. New-today needs a non-null createdDate, because NULL >= ?
        // is never true.
        val carriedSql =
            "SELECT COUNT(*) FROM tasks " +
                "WHERE (completed = 0 OR completed IS NULL) " +
                "AND dateString <= ? AND (createdDate IS NULL OR createdDate < ?) " +
                "AND deletedAt IS NULL $excludeHiddenClause"
        val newTodaySql =
            "SELECT COUNT(*) FROM tasks " +
                "WHERE (completed = 0 OR completed IS NULL) " +
                "AND dateString = ? AND createdDate >= ? " +
                "AND deletedAt IS NULL $excludeHiddenClause"

        // Both queries bind today and then startOfToday, so in each SQL string the dateString
        // placeholder must come before the createdDate one.
        val carried = countWithQuery(carriedSql, today, startOfToday, hiddenIds)
        val newToday = countWithQuery(newTodaySql, today, startOfToday, hiddenIds)
        return DailyTaskCounts(carried = carried, newToday = newToday)
    }

    private fun countWithQuery(
        sql: String,
        today: String,
        startOfToday: String,
        hiddenIds: List<String>
    ): Int {
        val args = arrayOf(today, startOfToday) + hiddenIds
        db.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun getDailyNotificationSettings(): DailyNotificationSettings {
        db.rawQuery(
            "SELECT dailyNotificationUuid, dailyNotificationTime, dailyNotificationEnabled " +
                "FROM settings WHERE id = 1 LIMIT 1",
            null
        ).use { c ->
            if (!c.moveToFirst()) {
                // With no settings row, notifications report as disabled with no uuid or time.
                return DailyNotificationSettings(null, null, false)
            }
            return DailyNotificationSettings(
                uuid = c.getStringOrNull(0),
                time = c.getStringOrNull(1),
                enabled = c.getInt(2) != 0
            )
        }
    }

    /** Open, non-deleted tasks dated before today. */
    fun selectNotCompletedTasksBeforeToday(): List<CarryTask> {
        val today = todayDateString()
        val tasks = mutableListOf<CarryTask>()

        // Unlike the counts above, this query does not leave out hidden lists, so tasks on every
        // list get carried.
        db.rawQuery(
            "SELECT id, text, dateString, completed, createdDate, completedDate, listId, scheduleOptionId, time " +
                "FROM tasks WHERE (completed = 0 OR completed IS NULL) AND dateString < ? AND deletedAt IS NULL",
            arrayOf(today)
        ).use { c ->
            while (c.moveToNext()) {
                tasks.add(
                    CarryTask(
                        id = c.getString(0),
                        text = c.getStringOrNull(1),
                        dateString = c.getStringOrNull(2),
                        completed = c.getInt(3) != 0,
                        createdDate = c.getStringOrNull(4),
                        completedDate = c.getStringOrNull(5),
                        listId = c.getStringOrNull(6),
                        scheduleOptionId = c.getStringOrNull(7),
                        time = c.getStringOrNull(8)
                    )
                )
            }
        }
        return tasks
    }

    /** Rewrites the given tasks' dateString to today in one transaction; returns an empty list on failure. */
    fun updateDateStringsToToday(tasks: List<CarryTask>): List<CarryTask> {
        val today = todayDateString()
        val carried = mutableListOf<CarryTask>()

        // All updates share one transaction, so either every task moves to today or none does.
        db.beginTransaction()
        try {
            for (task in tasks) {
                db.execSQL("UPDATE tasks SET dateString = ? WHERE id = ?", arrayOf(today, task.id))
                // The returned copies hold the new date; the rows are not read back from the
                // database.
                carried.add(task.copy(dateString = today))
            }
            // Without this mark, endTransaction in the finally block rolls back every update made
            // so far.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(TAG, "[carryTasks] FAILED rolling back: ${e.message}", e)
            return emptyList()
        } finally {
            db.endTransaction()
        }
        Log.i(TAG, "[carryTasks] SUCCESS: ${carried.size} row(s) carried to $today")
        return carried
    }

    /**
     * Carries notes and open tasks dated before today forward to today. Returns the carried tasks as a
     * JSON delta, or `null` when there were no tasks to carry.
     */
    fun carryTasksAndGetDelta(): String? {
        // Notes are carried separately; a failure there must not stop the task carry.
        try {
            // Notes are carried before tasks are selected, and their count is thrown away here.
            carryNotes()
        } catch (e: Exception) {
            Log.e(TAG, "[carryTasksAndGetDelta] notes threw", e)
        }
        val tasks = selectNotCompletedTasksBeforeToday()

        // Null means only that nothing was selected. If the update fails, the result is the
        // non-null string {"tasks":[]}.
        if (tasks.isEmpty()) {
            Log.d(TAG, "No tasks to carry")
            return null
        }

        Log.d(TAG, "${tasks.size} tasks to carry")

        val carriedRows = updateDateStringsToToday(tasks)
        val sb = StringBuilder()
        sb.append("{\"tasks\":[")
        // Fields that are null are left out, while completed is always written as a bare boolean.
        // A task with only id and dateString yields {"id":…,"dateString":…,"completed":false}.
        // jsonEscape's result is inserted with no quotes added around it.
        sb.append(carriedRows.joinToString(",") { task ->
            val taskSb = StringBuilder()
            taskSb.append("{")
            taskSb.append("\"id\":${jsonEscape(task.id)}")
            task.text?.let { taskSb.append(",\"text\":${jsonEscape(it)}") }
            task.dateString?.let { taskSb.append(",\"dateString\":${jsonEscape(it)}") }
            taskSb.append(",\"completed\":${task.completed}")
            task.createdDate?.let { taskSb.append(",\"createdDate\":${jsonEscape(it)}") }
            task.completedDate?.let { taskSb.append(",\"completedDate\":${jsonEscape(it)}") }
            task.listId?.let { taskSb.append(",\"listId\":${jsonEscape(it)}") }
            task.scheduleOptionId?.let { taskSb.append(",\"scheduleOptionId\":${jsonEscape(it)}") }
            task.time?.let { taskSb.append(",\"time\":${jsonEscape(it)}") }
            taskSb.append("}")
            taskSb.toString()
        })
        sb.append("]}")

        val delta = sb.toString()
        // The full delta, including task text, goes to the debug log.
        Log.d(TAG, "Carry delta: $delta")
        return delta
    }

    /** Notes dated before today that are neither deleted nor archived. */
    fun selectNotesBeforeToday(): List<CarryNote> {
        val today = todayDateString()
        val notes = mutableListOf<CarryNote>()

        // Notes have no completion state here; only deleted or archived notes stay behind.
        db.rawQuery(
            "SELECT id, title, body, dateString, listId, sortKey, sortKeyUpdatedAt, " +
                "pinned, pinnedUpdatedAt, createdDate, updatedDate " +
                "FROM notes WHERE dateString < ? AND deletedAt IS NULL AND archivedDate IS NULL",
            arrayOf(today)
        ).use { c ->
            while (c.moveToNext()) {
                notes.add(
                    CarryNote(
                        id = c.getString(0),
                        title = c.getStringOrNull(1),
                        body = c.getStringOrNull(2),
                        dateString = c.getStringOrNull(3),
                        listId = c.getStringOrNull(4),
                        sortKey = c.getStringOrNull(5),
                        sortKeyUpdatedAt = c.getStringOrNull(6),
                        pinned = c.getInt(7) != 0,
                        pinnedUpdatedAt = c.getStringOrNull(8),
                        createdDate = c.getStringOrNull(9),
                        updatedDate = c.getStringOrNull(10)
                    )
                )
            }
        }
        return notes
    }

    /** Rewrites the given notes' dateString to today in one transaction; returns an empty list on failure. */
    fun updateNoteDateStringsToToday(notes: List<CarryNote>): List<CarryNote> {
        val today = todayDateString()
        val carried = mutableListOf<CarryNote>()

        // Works like the task update: one transaction, and an empty list when any statement
        // throws.
        db.beginTransaction()
        try {
            for (note in notes) {
                db.execSQL("UPDATE notes SET dateString = ? WHERE id = ?", arrayOf(today, note.id))
                carried.add(note.copy(dateString = today))
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e(TAG, "[carryNotes] FAILED rolling back: ${e.message}", e)
            return emptyList()
        } finally {
            db.endTransaction()
        }
        Log.i(TAG, "[carryNotes] SUCCESS: ${carried.size} row(s) carried to $today")
        return carried
    }

    /** Moves notes dated before today to today. Returns the number of notes carried. */
    fun carryNotes(): Int {
        val notes = selectNotesBeforeToday()

        if (notes.isEmpty()) {
            Log.d(TAG, "No notes to carry")
            return 0
        }

        Log.d(TAG, "${notes.size} notes to carry")
        // Returns 0 both when nothing needed carrying and when the transaction rolled back.
        val carried = updateNoteDateStringsToToday(notes)
        return carried.size
    }

    /** [value] as a JSON string literal: quoted, with its quotes, backslashes and controls escaped. */
    private fun jsonEscape(value: String): String = JSONObject.quote(value)
}
