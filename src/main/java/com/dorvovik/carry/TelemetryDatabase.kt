/*
 * Keeps the app's telemetry in one SQLite file: a queue of events that an uploader drains and then
 * deletes or retries, a single session row, and per-day counters. It also promotes JSON files from
 * two on-disk spool directories into that queue. Every database touch is submitted to one
 * single-thread executor, so jobs run in submission order. Plain writes return at once, while
 * reads, evictions, purges, crash writes and drains block on the executor's Future. The session id
 * and opt-in flag are cached in memory under a lock, loaded once at construction and rewritten by
 * startSession and setEnabledFlag. Callers reach the single shared instance through getInstance.
 */
package com.dorvovik.carry

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native SQLite store for the telemetry subsystem (events, session, counters)
 * PLUS the crash/blob durability path.
 *
 * Threading model:
 *   - All reads and writes serialise on a single-thread ExecutorService.
 *     The shared SQLiteDatabase connection is then never touched from two
 *     threads at once.
 *   - Read methods block the caller on the executor's Future for the result.
 *
 * Failure mode:
 *   - Telemetry must never break the app. Errors are logged to logcat and
 *     swallowed.
 *   - Event writes are skipped while the opt-in flag (see setEnabledFlag())
 *     is off.
 */
class TelemetryDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * A daemon thread never keeps the JVM alive on its own. Because there is one thread, jobs also
     * keep their order: a markUploaded submitted after a drain runs after it.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "carry-telemetry-db").apply { isDaemon = true }
    }

    // Guards cachedSessionId, enabled and enabledSet.
    private val lock = ReentrantLock()
    /**
     * Stays empty until loadCachedSession finishes on the executor or startSession assigns a fresh
     * UUID. getSessionId returns this value without touching the database.
     */
    private var cachedSessionId: String = ""
    /**
     * Starts false, so event writes are dropped until the persisted flag loads as true or
     * setEnabledFlag(true) is called. It is mirrored into the enabled column of session row 1.
     */
    private var enabled: Boolean = false
    /** Set by setEnabledFlag, so a load that runs after it keeps the newer choice. */
    private var enabledSet: Boolean = false

    /**
     * Produces millisecond-precision timestamps ending in a literal Z. They are used for
     * createdAt, updatedAt and the session times.
     */
    private val isoFormatter: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Without the UTC zone, the formatter would print device-local time while still
            // appending the literal Z.
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * This is the first job submitted to the executor, so every later executor job sees the loaded
     * values. Code running on caller threads may still read the defaults for a moment.
     */
    init {
        // Load the persisted session id and opt-in flag off the caller's
        // thread; until it finishes the session id reads as empty.
        ioExecutor.submit {
            loadCachedSession()
        }
    }

    /**
     * Runs only when the database file is first created, inside whichever executor job first opens
     * readableDatabase or writableDatabase. It builds the current schema directly, so fresh
     * installs never pass through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // meta holds a single row with id 1 recording the schema version. Nothing else in this
        // class reads it.
        db.execSQL(
            """
            CREATE TABLE meta (
              id INTEGER PRIMARY KEY,
              version INTEGER NOT NULL
            );
            """.trimIndent()
        )
        // Holds one row per queued event. The payload is stored as JSON text, priority decides
        // drain order, and attempts counts failed uploads reported through bumpAttempts.
        db.execSQL(
            """
            CREATE TABLE telemetry_events (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              type TEXT NOT NULL,
              name TEXT NOT NULL,
              timestamp TEXT NOT NULL,
              payload TEXT NOT NULL,
              priority INTEGER NOT NULL DEFAULT 0,
              attempts INTEGER NOT NULL DEFAULT 0,
              createdAt TEXT NOT NULL
            );
            """.trimIndent()
        )
        // Matches the ORDER BY priority DESC, id ASC used by drain. The drain can then walk rows
        // in index order and stop at its LIMIT.
        db.execSQL(
            "CREATE INDEX idx_telemetry_priority ON telemetry_events(priority DESC, id ASC);"
        )
        // Only the row with id 1 is ever used: every read and write targets id = 1, and
        // startSession replaces it whole.
        db.execSQL(
            """
            CREATE TABLE telemetry_session (
              id INTEGER PRIMARY KEY,
              sessionId TEXT NOT NULL,
              startedAt TEXT NOT NULL,
              lastActiveAt TEXT NOT NULL,
              coldStartMs INTEGER,
              appVersion TEXT,
              osVersion TEXT,
              deviceModel TEXT,
              -- v3: was DEFAULT 1. Collection is opt-in now, so the absence
              -- of an answer must not read as one. See the `enabled` field.
              enabled INTEGER NOT NULL DEFAULT 0
            );
            """.trimIndent()
        )
        // Daily counters table — added in v2. Fresh installs include it
        // here; existing v1 DBs pick it up via the upgrade block below.
        db.execSQL(
            """
            CREATE TABLE telemetry_counters (
              name TEXT NOT NULL,
              dateString TEXT NOT NULL,
              value INTEGER NOT NULL DEFAULT 0,
              updatedAt TEXT NOT NULL,
              PRIMARY KEY (name, dateString)
            );
            """.trimIndent()
        )
        // Records the version on fresh installs. onUpgrade rewrites this same row.
        db.execSQL(
            "INSERT OR REPLACE INTO meta (id, version) VALUES (1, $DB_VERSION);"
        )
    }

    /**
     * The steps are cumulative. A v1 database gets both the counters table and the flag reset,
     * while a v2 database gets only the reset.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i(TAG, "telemetry.sqlite upgrade $oldVersion -> $newVersion")
        // IF NOT EXISTS keeps this step harmless when the counters table is already present.
        if (oldVersion < 2) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS telemetry_counters (
                  name TEXT NOT NULL,
                  dateString TEXT NOT NULL,
                  value INTEGER NOT NULL DEFAULT 0,
                  updatedAt TEXT NOT NULL,
                  PRIMARY KEY (name, dateString)
                );
                """.trimIndent()
            )
        }
        if (oldVersion < 3) {
            // Version 3 flips the *initial value* of the opt-in flag. No
            // structural change — but v1/v2 rows were written while the flag
            // defaulted to 1, and under opt-in that would read as consent the
            // user never gave. Clear it.
            db.execSQL("UPDATE telemetry_session SET enabled = 0 WHERE id = 1;")
        }
        // Stamps the target version, for example 3 after an upgrade from 1, by replacing the row
        // with id 1.
        db.execSQL(
            "INSERT OR REPLACE INTO meta (id, version) VALUES (1, $newVersion);"
        )
    }

    /**
     * Runs on the executor. When no session row exists yet, the cache keeps its defaults: an empty
     * id and telemetry disabled. Failures such as an unopenable database are logged and leave the
     * same defaults.
     */
    private fun loadCachedSession() {
        try {
            readableDatabase.rawQuery(
                "SELECT sessionId, enabled FROM telemetry_session WHERE id = 1;",
                null
            ).use { c ->
                if (c.moveToFirst()) {
                    // Both fields are set under one lock hold, so a reader never sees the new id
                    // paired with the old flag. A session started or a choice made before this
                    // load ran is newer than the stored row and stays.
                    lock.withLock {
                        if (cachedSessionId.isEmpty()) cachedSessionId = c.getString(0) ?: ""
                        if (!enabledSet) enabled = c.getInt(1) != 0
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "loadCachedSession failed", e)
        }
    }

    /**
     * Allocates a new Date on each call. The shared formatter does the formatting, one thread at a
     * time, since SimpleDateFormat is not thread-safe.
     */
    private fun isoNow(): String = synchronized(isoFormatter) { isoFormatter.format(java.util.Date()) }

    // ── ENQUEUE ──────────────────────────────────────────────────────────

    /**
     * Persist a telemetry event. No-op while telemetry is disabled.
     */
    fun enqueue(
        type: String,
        name: String,
        timestamp: String,
        payloadJson: String,
        priority: Int,
    ) {
        // The flag is checked on the caller's thread at submit time. A write that was already
        // queued still runs if telemetry is switched off afterward.
        if (!lock.withLock { enabled }) return
        // Returns immediately and discards the Future, so insert problems show up only in logcat.
        ioExecutor.submit {
            try {
                val db = writableDatabase
                val cv = android.content.ContentValues().apply {
                    put("type", type)
                    put("name", name)
                    put("timestamp", timestamp)
                    put("payload", payloadJson)
                    put("priority", priority)
                    put("attempts", 0)
                    put("createdAt", isoNow())
                }
                // insert returns -1 on failure instead of throwing, and that result is ignored
                // here.
                db.insert("telemetry_events", null, cv)
            } catch (e: Exception) {
                Log.w(TAG, "enqueue failed", e)
            }
        }
    }

    /**
     * Bulk seed: takes a JSON array of `{type,name,timestamp,payload,
     * priority}` objects and inserts them in a single SQLite transaction.
     */
    fun enqueueBatch(eventsJson: String) {
        if (!lock.withLock { enabled }) return
        ioExecutor.submit {
            try {
                // Malformed JSON throws here, and the whole batch is dropped with a log line.
                val arr = JSONArray(eventsJson)
                // An empty array returns before any transaction is opened.
                if (arr.length() == 0) return@submit
                val db = writableDatabase
                // One transaction makes the batch all-or-nothing and avoids a commit per row.
                db.beginTransaction()
                try {
                    // The statement is compiled once and rebound for each element. attempts is
                    // always 0, and one createdAt value is shared by the whole batch.
                    val stmt = db.compileStatement(
                        """
                        INSERT INTO telemetry_events
                          (type, name, timestamp, payload, priority, attempts, createdAt)
                        VALUES (?, ?, ?, ?, ?, 0, ?);
                        """.trimIndent()
                    )
                    val now = isoNow()
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws if an element is not an object. The exception
                        // escapes through the finally, so the transaction ends unsuccessful and
                        // none of the batch's rows are kept.
                        val o = arr.getJSONObject(i)
                        stmt.clearBindings()
                        // Missing fields fall back to defaults: type event, an empty name, the
                        // batch time as timestamp, an empty object as payload, and priority 0.
                        stmt.bindString(1, o.optString("type", "event"))
                        stmt.bindString(2, o.optString("name", ""))
                        stmt.bindString(3, o.optString("timestamp", now))
                        stmt.bindString(4, o.optString("payload", "{}"))
                        stmt.bindLong(5, o.optInt("priority", 0).toLong())
                        stmt.bindString(6, now)
                        stmt.executeInsert()
                    }
                    stmt.close()
                    // Reached only when every row was inserted. endTransaction then commits;
                    // otherwise it rolls back.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                Log.w(TAG, "enqueueBatch failed", e)
            }
        }
    }

    // ── DRAIN / MARK-UPLOADED ────────────────────────────────────────────

    /**
     * Block the caller on a Future for the drain query. Returns a JSON array
     * or "[]".
     */
    fun drain(limit: Int): String {
        // drain does not remove rows. The caller must follow with markUploaded for delivered ids
        // or bumpAttempts for failed ones, and until then the same rows come back on every drain.
        try {
            val future = ioExecutor.submit<String> {
                val db = readableDatabase
                // limit is an Int spliced straight into the SQL text. In SQLite a negative LIMIT
                // means no upper bound.
                val sql = """
                    SELECT id, type, name, timestamp, payload, attempts
                    FROM telemetry_events
                    ORDER BY priority DESC, id ASC
                    LIMIT $limit;
                    """.trimIndent()
                db.rawQuery(sql, null).use { c ->
                    val rows = JSONArray()
                    while (c.moveToNext()) {
                        val o = JSONObject()
                        o.put("id", c.getLong(0))
                        o.put("type", c.getString(1))
                        o.put("name", c.getString(2))
                        o.put("timestamp", c.getString(3))
                        // Stored payload text is parsed back into an object so the output nests it
                        // rather than quoting it. Unparseable text, or a JSON array, becomes an
                        // empty object.
                        val payloadStr = c.getString(4) ?: "{}"
                        val payloadObj = try {
                            JSONObject(payloadStr)
                        } catch (_: Exception) {
                            JSONObject()
                        }
                        o.put("payload", payloadObj)
                        o.put("attempts", c.getInt(5))
                        rows.put(o)
                    }
                    rows.toString()
                }
            }
            // Blocks the caller until this query, and everything queued before it, has run.
            return future.get()
        } catch (e: Exception) {
            Log.w(TAG, "drain failed", e)
            // Any failure, including an interrupted wait, yields an empty array. That result looks
            // the same as an empty queue.
            return "[]"
        }
    }

    /**
     * Deletes uploaded rows. For example, ids "4, 7,x,9" becomes "4,7,9" through numericIds. A
     * blank list, or one with no numeric entries, returns without queuing any work.
     */
    fun markUploaded(ids: String) {
        val trimmed = ids.trim()
        if (trimmed.isEmpty()) return
        val idList = numericIds(trimmed)
        if (idList.isEmpty()) return
        ioExecutor.submit {
            try {
                val db = writableDatabase
                // Only digits, commas and minus signs can reach this text, because numericIds
                // rebuilt it from parsed Long values.
                val sql = "DELETE FROM telemetry_events WHERE id IN ($idList);"
                db.execSQL(sql)
            } catch (e: Exception) {
                Log.w(TAG, "markUploaded failed", e)
            }
        }
    }

    /**
     * Records a failed upload. The rows stay queued, and attempts only appears in drain output; it
     * never affects drain order or eviction.
     */
    fun bumpAttempts(ids: String) {
        val trimmed = ids.trim()
        if (trimmed.isEmpty()) return
        val idList = numericIds(trimmed)
        if (idList.isEmpty()) return
        ioExecutor.submit {
            try {
                val db = writableDatabase
                val sql = "UPDATE telemetry_events SET attempts = attempts + 1 WHERE id IN ($idList);"
                db.execSQL(sql)
            } catch (e: Exception) {
                Log.w(TAG, "bumpAttempts failed", e)
            }
        }
    }

    // Keeps only the numeric entries of a comma-separated id list so it can
    // be spliced into an IN (...) clause.
    private fun numericIds(ids: String): String =
        ids.split(',').mapNotNull { it.trim().toLongOrNull() }.joinToString(",")

    // ── EVICTION ─────────────────────────────────────────────────────────

    /**
     * Drop the oldest priority-0 rows beyond the keep-count threshold. Rows
     * with priority != 0 (crashes) are never evicted. Returns the number of
     * rows dropped.
     */
    fun evictOldest(keepCount: Int): Int {
        // Counts priority-0 rows, then deletes the surplus. With 120 such rows and keepCount 100,
        // deleted becomes 20 and the 20 lowest ids go. With 80 rows nothing is deleted and 0 is
        // returned.
        try {
            val future = ioExecutor.submit<Int> {
                val db = writableDatabase
                var deleted = 0
                db.rawQuery(
                    "SELECT COUNT(*) FROM telemetry_events WHERE priority = 0;",
                    null
                ).use { c ->
                    if (c.moveToFirst()) {
                        val total = c.getInt(0)
                        if (total > keepCount) {
                            deleted = total - keepCount
                        }
                    }
                }
                // The count and the delete run in one executor job, so no other queued write can
                // land between them.
                if (deleted > 0) {
                    // The lowest ids are the oldest inserts, since AUTOINCREMENT ids only grow.
                    db.execSQL(
                        """
                        DELETE FROM telemetry_events
                        WHERE id IN (
                          SELECT id FROM telemetry_events
                          WHERE priority = 0
                          ORDER BY id ASC
                          LIMIT $deleted
                        );
                        """.trimIndent()
                    )
                }
                deleted
            }
            return future.get()
        } catch (e: Exception) {
            Log.w(TAG, "evictOldest failed", e)
            // Any failure reports 0 rows dropped, even if the delete itself ran.
            return 0
        }
    }

    // ── SESSION ──────────────────────────────────────────────────────────

    fun startSession(
        coldStartMs: Int,
        appVersion: String,
        osVersion: String,
        deviceModel: String,
    ): String {
        // The id is generated and cached before the write. getSessionId therefore returns it at
        // once, even if the database write later fails.
        val newId = java.util.UUID.randomUUID().toString()
        // startedAt and lastActiveAt both take this same time.
        val now = isoNow()
        lock.withLock {
            cachedSessionId = newId
        }
        try {
            // This job runs on the executor, so the enabled value read inside it reflects the
            // loaded flag and any setEnabledFlag call submitted earlier.
            ioExecutor.submit {
                val cv = android.content.ContentValues().apply {
                    put("id", 1)
                    put("sessionId", newId)
                    put("startedAt", now)
                    put("lastActiveAt", now)
                    put("coldStartMs", coldStartMs)
                    put("appVersion", appVersion)
                    put("osVersion", osVersion)
                    put("deviceModel", deviceModel)
                    // The row is replaced whole, so the in-memory flag has to be written back.
                    // Without it, the replacement would reset the column to its default of 0.
                    put("enabled", if (lock.withLock { enabled }) 1 else 0)
                }
                // CONFLICT_REPLACE on primary key 1 overwrites the previous session instead of
                // adding a second row.
                writableDatabase.insertWithOnConflict(
                    "telemetry_session",
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }.get()
        } catch (e: Exception) {
            // Write failures are only logged, and the new id is still returned.
            Log.w(TAG, "startSession failed", e)
        }
        return newId
    }

    /**
     * Only updates an existing row. Before the first startSession has written row 1, the UPDATE
     * matches nothing.
     */
    fun touchSession() {
        // The time is captured on the caller's thread, so the stored value is the call time rather
        // than the time the job runs.
        val now = isoNow()
        ioExecutor.submit {
            try {
                writableDatabase.execSQL(
                    "UPDATE telemetry_session SET lastActiveAt = ? WHERE id = 1;",
                    arrayOf(now)
                )
            } catch (e: Exception) {
                Log.w(TAG, "touchSession failed", e)
            }
        }
    }

    fun getSessionId(): String = lock.withLock { cachedSessionId }

    /**
     * The in-memory flag changes immediately, so the very next enqueue or insertDirect call
     * already sees the new value.
     */
    fun setEnabledFlag(value: Boolean) {
        lock.withLock { enabled = value; enabledSet = true }
        ioExecutor.submit {
            try {
                // With no session row yet, this UPDATE changes nothing. The choice then lives only
                // in memory until startSession writes it into a new row.
                writableDatabase.execSQL(
                    "UPDATE telemetry_session SET enabled = ? WHERE id = 1;",
                    arrayOf<Any>(if (value) 1 else 0)
                )
            } catch (e: Exception) {
                Log.w(TAG, "setEnabledFlag failed", e)
            }
        }
    }

    fun getEnabledFlag(): Boolean = lock.withLock { enabled }

    // ── PURGE ────────────────────────────────────────────────────────────

    /**
     * Wipe local telemetry state.
     *
     * Clears the queue, the daily counters, AND the durable crash/blob spool
     * directories. The spools must go: `drainCrashes`/`drainBlobs` promote
     * whatever is sitting in them into the events table, so without this a
     * crash written before the purge would still be promoted.
     *
     * Deliberately leaves the `telemetry_session` row in place; the next
     * `startSession` overwrites it.
     *
     * Blocks the caller until the work on the executor has finished.
     */
    fun purge(context: Context) {
        // The table deletes and the spool cleanup share one job. A table error is logged, but the
        // files are still removed.
        try {
            // Jobs queued before purge run first, so an insert submitted earlier is wiped, while
            // one submitted after the purge survives.
            ioExecutor.submit {
                try {
                    writableDatabase.execSQL("DELETE FROM telemetry_events;")
                    writableDatabase.execSQL("DELETE FROM telemetry_counters;")
                } catch (e: Exception) {
                    Log.w(TAG, "purge tables failed", e)
                }
                // Delete the durable crash + blob spool files.
                purgeBlobDirectory(context, CarryCrashReporter.DIR_NAME)
                purgeBlobDirectory(context, TelemetryBlobWriter.DIR_NAME)
            }.get()
        } catch (e: Exception) {
            Log.w(TAG, "purge failed", e)
        }
    }

    /**
     * Delete every file in a durable spool directory. No-op when the
     * directory is absent.
     */
    private fun purgeBlobDirectory(context: Context, dirName: String) {
        // Resolved against the application context's filesDir, the same root that drainCrashes and
        // drainBlobs scan.
        val dir = File(context.applicationContext.filesDir, dirName)
        if (!dir.exists() || !dir.isDirectory) return
        // Removes every plain file, including ones renamed to .json.bad, but leaves subdirectories
        // and the directory itself. A null listing skips the loop.
        dir.listFiles { f -> f.isFile }?.forEach { f ->
            if (!f.delete()) Log.w(TAG, "purge failed for ${f.name}")
        }
    }

    // ── CRASH + BLOB DURABILITY PATH ─────────────────────────────────────
    //   - writeCrash(name,timestamp,payloadJson): synchronous-from-caller
    //     crash write. Awaits the actual SQL write.
    //   - drainCrashes(context) / drainBlobs(context): scan an on-disk spool
    //     directory, insert each entry into telemetry_events, and return the
    //     inserted batch.

    /**
     * Synchronous crash write. Returns 'true' if the row landed in SQLite.
     */
    fun writeCrash(name: String, timestamp: String, payloadJson: String): Boolean {
        // Returns true only when insert produced a row id. Any exception, in the job or while
        // waiting, gives false.
        return try {
            val future = ioExecutor.submit<Boolean> {
                try {
                    val db = writableDatabase
                    val cv = android.content.ContentValues().apply {
                        put("type", "crash")
                        put("name", name)
                        put("timestamp", timestamp)
                        put("payload", payloadJson)
                        put("priority", 1) // drained ahead of priority-0 rows
                        put("attempts", 0)
                        put("createdAt", isoNow())
                    }
                    val rowId = db.insert("telemetry_events", null, cv)
                    // insert reports failure as -1, which becomes false here.
                    rowId != -1L
                } catch (e: Exception) {
                    Log.w(TAG, "writeCrash insert failed", e)
                    false
                }
            }
            future.get()
        } catch (e: Exception) {
            Log.w(TAG, "writeCrash submit failed", e)
            false
        }
    }

    /**
     * Drain the on-disk crash spool (filesDir/telemetry-crashes). Each crash
     * file is a JSON object {name,timestamp,payload}. We insert each into
     * telemetry_events with type='crash' and priority 1, then delete the
     * file. On read or parse error, the file is moved to a `.bad` sibling.
     */
    fun drainCrashes(context: Context): String {
        // Files are processed one at a time without a transaction. If a later file fails, earlier
        // files stay promoted and deleted.
        return try {
            val future = ioExecutor.submit<String> {
                val dir = File(context.applicationContext.filesDir, CarryCrashReporter.DIR_NAME)
                if (!dir.exists() || !dir.isDirectory) return@submit "[]"
                // Only names ending in .json are picked up. Files that markBad renamed to
                // .json.bad are skipped on every later drain.
                val files = dir.listFiles { f ->
                    f.isFile && f.name.endsWith(".json")
                }
                // `listFiles` returns null when `dir` is not a directory or
                // an I/O error occurs. Treat null identically to empty.
                if (files == null) return@submit "[]"
                if (files.isEmpty()) return@submit "[]"
                val db = writableDatabase
                val out = JSONArray()
                for (f in files) {
                    val body = try {
                        f.readText(Charsets.UTF_8)
                    } catch (e: Exception) {
                        Log.w(TAG, "drain telemetry-crashes read failed: ${f.name}", e)
                        // Move to a `.bad` sibling so it can be inspected
                        // manually.
                        markBad(f)
                        continue
                    }
                    val obj = try {
                        JSONObject(body)
                    } catch (e: Exception) {
                        markBad(f); continue
                    }
                    // A missing name or timestamp falls back to a fixed crash name and the current
                    // time. payload may be any JSON value and is stored as its text form; an
                    // absent payload becomes {}.
                    val name = obj.optString("name", "crash.native.android")
                    val timestamp = obj.optString("timestamp", isoNow())
                    val payloadAny = obj.opt("payload") ?: JSONObject()
                    val payloadJson = payloadAny.toString()

                    val cv = android.content.ContentValues().apply {
                        put("type", "crash")
                        put("name", name)
                        put("timestamp", timestamp)
                        put("payload", payloadJson)
                        put("priority", 1)
                        put("attempts", 0)
                        put("createdAt", isoNow())
                    }
                    val rowId = try {
                        db.insert("telemetry_events", null, cv)
                    } catch (e: Exception) {
                        Log.w(TAG, "drain telemetry-crashes insert failed", e)
                        -1L
                    }
                    // The file is deleted only after its row exists, so a failed insert leaves the
                    // file for the next drain. If the delete fails, the same file is promoted
                    // again on the next drain.
                    if (rowId >= 0) {
                        if (!f.delete()) {
                            Log.w(TAG, "drain telemetry-crashes could not delete ${f.name}")
                        }
                        // Only include in the output after a durable insert.
                        val entry = JSONObject()
                        entry.put("name", name)
                        entry.put("timestamp", timestamp)
                        // The entry carries the original payload value rather than its text, so an
                        // object payload nests as an object.
                        entry.put("payload", payloadAny)
                        out.put(entry)
                    }
                }
                out.toString()
            }
            // Waits for the scan, so the caller receives only the entries inserted by this call.
            future.get()
        } catch (e: Exception) {
            Log.w(TAG, "drainCrashes failed", e)
            "[]"
        }
    }

    /**
     * For crash.json, the target is crash.json.bad in the same directory. If the rename fails, the
     * file is deleted so it is not retried on every drain.
     */
    private fun markBad(file: File) {
        val bad = File(file.parentFile, "${file.nameWithoutExtension}.json.bad")
        if (!file.renameTo(bad)) {
            file.delete()
        }
    }

    /**
     * Drain the on-disk blob spool (filesDir/telemetry-blobs). Mirror of
     * drainCrashes but with type='perf' + priority=0. After a successful
     * insert the file is unlinked; on read or parse error it's renamed to
     * .bad.
     *
     * Returns a JSON array of {name, timestamp, payload} entries for
     * each successfully inserted blob.
     */
    fun drainBlobs(context: Context): String {
        // Follows the same flow as drainCrashes. It differs only in the directory, the default
        // name, type perf and priority 0, which makes these rows eligible for evictOldest.
        return try {
            val future = ioExecutor.submit<String> {
                val dir = File(context.applicationContext.filesDir, TelemetryBlobWriter.DIR_NAME)
                if (!dir.exists() || !dir.isDirectory) return@submit "[]"
                val files = dir.listFiles { f ->
                    f.isFile && f.name.endsWith(".json")
                }
                if (files == null) return@submit "[]"
                if (files.isEmpty()) return@submit "[]"
                val db = writableDatabase
                val out = JSONArray()
                for (f in files) {
                    val body = try {
                        f.readText(Charsets.UTF_8)
                    } catch (e: Exception) {
                        Log.w(TAG, "drain telemetry-blobs read failed: ${f.name}", e)
                        markBad(f)
                        continue
                    }
                    val obj = try {
                        JSONObject(body)
                    } catch (e: Exception) {
                        markBad(f); continue
                    }
                    val name = obj.optString("name", "perf.unknown")
                    val timestamp = obj.optString("timestamp", isoNow())
                    val payloadAny = obj.opt("payload") ?: JSONObject()
                    val payloadJson = payloadAny.toString()

                    val cv = android.content.ContentValues().apply {
                        put("type", "perf")
                        put("name", name)
                        put("timestamp", timestamp)
                        put("payload", payloadJson)
                        // Priority 0 places blobs behind crash rows in drain order.
                        put("priority", 0)
                        put("attempts", 0)
                        put("createdAt", isoNow())
                    }
                    val rowId = try {
                        db.insert("telemetry_events", null, cv)
                    } catch (e: Exception) {
                        Log.w(TAG, "drain telemetry-blobs insert failed", e)
                        -1L
                    }
                    if (rowId >= 0) {
                        if (!f.delete()) {
                            Log.w(TAG, "drain telemetry-blobs could not delete ${f.name}")
                        }
                        val entry = JSONObject()
                        entry.put("name", name)
                        entry.put("timestamp", timestamp)
                        entry.put("payload", payloadAny)
                        out.put(entry)
                    }
                }
                out.toString()
            }
            future.get()
        } catch (e: Exception) {
            Log.w(TAG, "drainBlobs failed", e)
            "[]"
        }
    }

    // ── DAILY COUNTERS ───────────────────────────────────────────────────
    // Per-(name, dateString) UPSERT: the delta is added to the existing value.

    fun incrementCounter(name: String, delta: Int, dateString: String) {
        // Runs regardless of the opt-in flag; only the event-write paths check it.
        ioExecutor.submit {
            try {
                val db = writableDatabase
                // The upsert adds to the stored value. Two calls with deltas 3 and 4 for the same
                // name and date leave 7; the first call inserts 3 and the second conflicts and
                // adds 4.
                val stmt = db.compileStatement(
                    """
                    INSERT INTO telemetry_counters (name, dateString, value, updatedAt)
                    VALUES (?, ?, ?, ?)
                    ON CONFLICT(name, dateString) DO UPDATE
                      SET value = value + excluded.value,
                          updatedAt = excluded.updatedAt;
                    """.trimIndent()
                )
                stmt.bindString(1, name)
                stmt.bindString(2, dateString)
                // A negative delta subtracts, since the value is simply summed.
                stmt.bindLong(3, delta.toLong())
                stmt.bindString(4, isoNow())
                // The row id returned by executeInsert is ignored; the call is used only to run
                // the upsert. use then closes the statement.
                stmt.use { it.executeInsert() }
            } catch (e: Exception) {
                Log.w(TAG, "incrementCounter failed", e)
            }
        }
    }

    /**
     * Atomically snapshot + delete every counter whose dateString is not
     * `today`. Same-day counters stay accumulating.
     */
    fun drainCounters(today: String): String {
        return try {
            val future = ioExecutor.submit<String> {
                doDrainCounters(today)
            }
            // Blocks until the snapshot and delete have committed or rolled back.
            future.get()
        } catch (e: Exception) {
            Log.w(TAG, "drainCounters failed", e)
            "[]"
        }
    }

    /**
     * The read and delete share one transaction, so a counter is never reported without being
     * removed, or removed without being reported. With today D, rows for any other date string are
     * returned and deleted, and rows for D stay. The test is plain string inequality, so a date
     * later than D is drained too.
     */
    private fun doDrainCounters(today: String): String {
        val db = writableDatabase
        val out = JSONArray()
        db.beginTransaction()
        try {
            db.rawQuery(
                "SELECT name, dateString, value, updatedAt FROM telemetry_counters WHERE dateString != ?;",
                arrayOf(today)
            ).use { c ->
                while (c.moveToNext()) {
                    val o = JSONObject()
                    o.put("name", c.getString(0))
                    o.put("dateString", c.getString(1))
                    o.put("value", c.getLong(2))
                    o.put("updatedAt", c.getString(3))
                    out.put(o)
                }
            }
            // Uses the same predicate as the SELECT. No other job can run between the two
            // statements, so exactly the reported rows are deleted.
            db.execSQL(
                "DELETE FROM telemetry_counters WHERE dateString != ?;",
                arrayOf<Any>(today)
            )
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // On failure, the transaction ends unsuccessful and the delete rolls back. The
            // counters then remain for the next drain, and the caller gets an empty array.
            Log.w(TAG, "doDrainCounters body failed", e)
            return "[]"
        } finally {
            db.endTransaction()
        }
        return out.toString()
    }

    /**
     * Takes a read-only snapshot of all counters, newest date first and then by name. Unlike
     * drainCounters, it deletes nothing. A query error still returns whatever rows were gathered
     * before it, usually [].
     */
    fun readCounters(): String {
        return try {
            val future = ioExecutor.submit<String> {
                val db = readableDatabase
                val out = JSONArray()
                try {
                    db.rawQuery(
                        "SELECT name, dateString, value, updatedAt FROM telemetry_counters ORDER BY dateString DESC, name ASC;",
                        null
                    ).use { c ->
                        while (c.moveToNext()) {
                            val o = JSONObject()
                            o.put("name", c.getString(0))
                            o.put("dateString", c.getString(1))
                            o.put("value", c.getLong(2))
                            o.put("updatedAt", c.getString(3))
                            out.put(o)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "readCounters query failed", e)
                }
                out.toString()
            }
            future.get()
        } catch (e: Exception) {
            Log.w(TAG, "readCounters failed", e)
            "[]"
        }
    }

    /**
     * Insert a single event row directly. Asynchronous: the insert is queued
     * on the executor and the caller does not wait for it. No-op while
     * telemetry is disabled.
     */
    fun insertDirect(
        type: String,
        name: String,
        timestamp: String,
        payloadJson: String,
        priority: Int,
    ) {
        // Checked on the executor, after loadCachedSession, so the first sample of a fresh
        // instance sees the persisted flag. The insert that follows matches enqueue's row layout.
        ioExecutor.submit {
            if (!lock.withLock { enabled }) return@submit
            try {
                val db = writableDatabase
                val cv = android.content.ContentValues().apply {
                    put("type", type)
                    put("name", name)
                    put("timestamp", timestamp)
                    put("payload", payloadJson)
                    put("priority", priority)
                    put("attempts", 0)
                    put("createdAt", isoNow())
                }
                db.insert("telemetry_events", null, cv)
            } catch (e: Exception) {
                Log.w(TAG, "insertDirect failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "CarryTelemetryDB"
        private const val DB_NAME = "telemetry.sqlite"
        // Bumped from 2 → 3 for the telemetry_session `enabled` default flip.
        // No structural change — pure data fix-up in the migration block.
        private const val DB_VERSION = 3

        @Volatile
        private var instance: TelemetryDatabase? = null

        fun getInstance(context: Context): TelemetryDatabase =
            instance ?: synchronized(this) {
                // Only the application context is passed in, so the shared instance never holds on
                // to a shorter-lived context.
                instance ?: TelemetryDatabase(context.applicationContext)
                    .also { instance = it }
            }
    }
}
