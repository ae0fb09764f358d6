/*
 * Records uncaught exceptions to disk by putting a handler in front of the existing default
 * handler. install gathers the crash directory, app version and OS string once, then sets the
 * handler. Each crash becomes a UUID-named JSON file under files/telemetry-crashes, written before
 * the earlier handler receives the exception. Two test helpers either write a hand-made blob into
 * the same directory or throw on a fresh thread to exercise the handler path. Nothing is written
 * until install has run and the directory was prepared.
 */
package com.dorvovik.carry

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android crash reporter.
 *
 * Writes one JSON blob per uncaught Java exception to
 * `<context.filesDir>/telemetry-crashes/`, installed via
 * `Thread.setDefaultUncaughtExceptionHandler`. Filenames are UUID-only;
 * the blob's `timestamp` field carries the time.
 *
 * **Blob schema (one per file):**
 * ```
 * { "name": "crash.native.android",
 *   "timestamp": "<ISO-8601>",
 *   "payload": {
 *     "fatal": <bool>,
 *     "kind": "uncaught_exception",
 *     "thread": "...",
 *     "exception_class": "...",
 *     "exception_message": "...",
 *     "stack": "...",
 *     "appVersion": "...",
 *     "osVersion": "Android <n> (SDK <n>)"
 *   }
 * }
 * ```
 */
object CarryCrashReporter {
    private const val TAG = "CarryCrashReporter"
    const val DIR_NAME = "telemetry-crashes"

    /**
     * Guards install so a second call does not wrap the handler again, which would write each
     * crash twice.
     */
    private var installed = false

    /**
     * Null if install has not run or the directory could not be prepared. Both writers then return
     * without writing.
     */
    private var crashDir: File? = null
    /**
     * The version strings are captured once at install, so the handler does no package-manager
     * lookup while the process is crashing.
     */
    private var appVersion = "?"
    private var osVersion = "?"

    private val isoFormatter: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Install the uncaught-exception handler. Idempotent.
     *
     * The previous default handler is still called after the blob is written.
     */
    @JvmStatic
    @Synchronized
    fun install(context: Context) {
        if (installed) return
        installed = true

        // Prepare crash directory.
        try {
            val dir = File(context.applicationContext.filesDir, DIR_NAME)
            // If the directory still does not exist after this, the later file write throws, and
            // the handler catches and logs it.
            if (!dir.exists()) dir.mkdirs()
            crashDir = dir
        } catch (t: Exception) {
            Log.w(TAG, "could not prepare crash dir", t)
        }

        try {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName or any lookup failure leaves the value as "?".
            appVersion = pkg.versionName ?: "?"
        } catch (_: Exception) {
            // best-effort
        }
        osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

        // Captured before replacing it, so every crash is still passed on to whatever handler was
        // installed earlier.
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                // Written first so the blob is on disk before the previous handler runs, since
                // that handler may end the process.
                writeCrashBlob(thread, ex, fatal = true, kind = "uncaught_exception")
            } catch (t: Throwable) {
                Log.w(TAG, "writeCrashBlob threw — losing this crash", t)
            }
            // Called even when the blob write failed, so downstream crash handling is not lost.
            prevHandler?.let {
                try {
                    it.uncaughtException(thread, ex)
                } catch (_: Throwable) {
                    // ignore failures of the previous handler
                }
            }
        }
    }

    /**
     * Write a single crash-blob JSON file to disk. Internal helper for [install]'s
     * Thread.setDefaultUncaughtExceptionHandler. UUID-only filename.
     */
    private fun writeCrashBlob(thread: Thread, throwable: Throwable, fatal: Boolean, kind: String) {
        val dir = crashDir ?: return
        // A random UUID keeps file names unique across crashes, so no file is overwritten.
        val name = UUID.randomUUID().toString() + ".json"
        val file = File(dir, name)

        val blob = JSONObject()
        blob.put("name", "crash.native.android")
        blob.put("timestamp", isoFormatter.format(Date()))

        val payload = JSONObject()
        payload.put("fatal", fatal)
        payload.put("kind", kind)
        payload.put("thread", thread.name ?: "?")
        payload.put("exception_class", throwable.javaClass.name)
        payload.put("exception_message", throwable.message ?: "")
        // Stores the full stack text, including causes, as rendered by Log.getStackTraceString.
        payload.put("stack", Log.getStackTraceString(throwable))
        payload.put("appVersion", appVersion)
        payload.put("osVersion", osVersion)

        blob.put("payload", payload)

        // Write errors propagate to the handler, which logs them and still calls the previous
        // handler.
        FileOutputStream(file).use { fos ->
            fos.write(blob.toString().toByteArray(Charsets.UTF_8))
            fos.flush()
        }
    }

    /**
     * Test/debug surface — write a single crash blob to `crashDir` as a
     * JSON file with the given name + payload.
     *
     * `payloadJson` is parsed as a JSON object, else as a JSON array, and
     * inserted at `blob.payload`. If it parses as neither, it is stored as
     * `{"raw": payloadJson}`.
     */
    @JvmStatic
    fun writeCrashFileForTesting(name: String, payloadJson: String) {
        val dir = crashDir ?: return
        // The name argument goes into the blob's name field, while the file itself is still named
        // by a UUID.
        val file = File(dir, UUID.randomUUID().toString() + ".json")
        val blob = JSONObject()
        blob.put("name", name)
        blob.put("timestamp", isoFormatter.format(Date()))
        try {
            // Example: {"a":1} parses as an object. [1] fails that and parses as an array. oops
            // fails both and is stored as {"raw":"oops"}.
            blob.put("payload", JSONObject(payloadJson))
        } catch (e: Exception) {
            try {
                blob.put("payload", JSONArray(payloadJson))
            } catch (e2: Exception) {
                val wrapped = JSONObject()
                wrapped.put("raw", payloadJson)
                blob.put("payload", wrapped)
            }
        }
        try {
            FileOutputStream(file).use { fos ->
                fos.write(blob.toString().toByteArray(Charsets.UTF_8))
                fos.flush()
            }
        } catch (e: Exception) {
            Log.w(TAG, "writeCrashFileForTesting failed", e)
        }
    }

    /**
     * Debug crash with a `kind` discriminator.
     *
     * Runs on a background thread, NOT main, so the throwable bubbles to the
     * default uncaught-exception handler.
     *
     * `kind = "signal"` → throws an OutOfMemoryError with a test marker.
     * Any other `kind` → throws a RuntimeException with a test marker.
     */
    @JvmStatic
    fun crashForTesting(kind: String) {
        // Each branch throws on a new thread, so the exception reaches the default handler set by
        // install. Its class lands in exception_class, while the blob's kind stays
        // uncaught_exception.
        when (kind) {
            "signal" -> Thread {
                throw OutOfMemoryError("test crash from debug menu (signal kind)")
            }.apply { start() }
            else -> Thread {
                throw RuntimeException("test crash from debug menu (exception kind)")
            }.apply { start() }
        }
    }
}
