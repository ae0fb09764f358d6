/*
 * Persists telemetry events recorded outside JS, one small JSON file per event, each named by a
 * random UUID. install must run first: it resolves the directory once and caches it in a volatile
 * field. Until that field is set, writeBlob returns without doing anything. Each row gets a UTC
 * timestamp and a payload chosen by parsePayload. blobsDirectory exposes the cached directory to
 * readers.
 */
package com.dorvovik.carry

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Writes telemetry events as JSON files under `telemetry-blobs/`, so code
 * outside JS can record events that are later picked up via
 * [NativeTelemetryModule.drainBlobs].
 *
 * Each file holds one `{ name, timestamp, payload }` row.
 */
object TelemetryBlobWriter {
  /** Folder name under the app's files dir. */
  const val DIR_NAME = "telemetry-blobs"

  private const val TAG = "CarryBlobWriter"

  @Volatile private var blobsDir: File? = null

  private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  /**
   * Resolve and create the blobs dir under `<filesDir>/telemetry-blobs/`.
   * Runs once; failures are logged.
   */
  @JvmStatic
  @Synchronized
  fun install(context: Context) {
    // With @Synchronized and this check, repeated or concurrent calls resolve the directory only
    // once; if an exception is thrown, the field stays null and a later call tries again.
    if (blobsDir != null) return
    try {
      val dir = File(context.applicationContext.filesDir, DIR_NAME)
      if (!dir.exists()) dir.mkdirs()
      blobsDir = dir
    } catch (e: Exception) {
      Log.w(TAG, "could not prepare blobs dir", e)
    }
  }

  /**
   * Persist a single blob. `payloadJson` is a JSON-encoded string blob
   * (parsed onto the `payload` key). Does nothing before [install];
   * failures are logged and swallowed.
   */
  @JvmStatic
  fun writeBlob(name: String, payloadJson: String) {
    val dir = blobsDir ?: return
    // A new random name on every call means each call writes its own file.
    val file = File(dir, "${UUID.randomUUID()}.json")
    try {
      val row = JSONObject().apply {
        put("name", name)
        // The timestamp is the write time, formatted in UTC with milliseconds and a literal Z, by
        // one thread at a time, since SimpleDateFormat is not thread-safe.
        put("timestamp", synchronized(isoFormatter) { isoFormatter.format(Date()) })
        // Parse the payload onto the row when it parses to a JSON object
        // OR array; otherwise wrap the raw string under "raw".
        put("payload", parsePayload(payloadJson))
      }
      // use closes the stream even when write throws, and the exception then falls to the catch
      // below.
      FileOutputStream(file).use {
        it.write(row.toString().toByteArray(Charsets.UTF_8))
        it.flush()
      }
    } catch (e: Exception) {
      Log.w(TAG, "writeBlob failed for $name", e)
    }
  }

  /**
   * Parse [payloadJson] as a JSON object, then a JSON array, else wrap it
   * as `{"raw": payloadJson}`. Object-then-array order so `[1,2,3]`
   * survives as a list instead of being wrapped in `{"raw":…}`.
   */
  private fun parsePayload(payloadJson: String): Any =
    try {
      JSONObject(payloadJson)
    } catch (_: Exception) {
      try {
        JSONArray(payloadJson)
      } catch (_: Exception) {
        // For example, the text hello becomes {"raw":"hello"}; a JSON string literal such as "x"
        // also fails both parses and is wrapped the same way.
        JSONObject().apply { put("raw", payloadJson) }
      }
    }

  /** Returns the directory if [install] has run, else null. */
  @JvmStatic
  fun blobsDirectory(): File? = blobsDir
}
