/*
 * Bridges JavaScript calls to native Android work. Task carrying and reminder scheduling are
 * handed to DatabaseManager, CarryAlarms, CarryReminders and DailySummaryScheduler, while file
 * helpers, downloads, clipboard media import, video posters and memory and start-time figures are
 * done here. Results go back through Promises or return values, and most failures are logged and
 * turned into false, 0, null or an empty result instead of a rejection. Blocking work such as
 * downloads, clipboard copies and poster extraction runs on fresh threads that resolve the Promise
 * themselves. Native code outside the module reaches JavaScript through the companion's emit
 * helpers, and the notification permission flow keeps one flag in private SharedPreferences.
 */
package com.dorvovik.carry

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.carry.turbomodules.NativeCarryUtilsSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.dorvovik.carry.video.CarryVideoPoster
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NativeUtilsModule(private val reactContext: ReactApplicationContext) :
  NativeCarryUtilsSpec(reactContext) {

  companion object {
    const val carrierAction = "DAILY_CARRY"
    const val carrierIntentId = 6969
    private const val TAG = "CARRY_LOG"
    private const val KEY_NOTIFICATIONS_ASKED = "postNotificationsAsked"
    private const val NOTIFICATION_PERMISSION_REQUEST = 7301
    private const val NOTIFICATION_PREFS = "carry_notifications"

    /**
     * Emits tasksCarried through the React context held by MainApplication. When the application
     * isn't a MainApplication or no React context exists yet, the event is dropped without error,
     * so callers can't rely on delivery.
     */
    fun sendTasksCarriedEvent(context: Context?, newTasksString: String) {
      val app = context?.applicationContext as? MainApplication
      if (app == null) {
        return
      }

      val reactContext = app.getReactContext()
      if (reactContext != null) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("tasksCarried", newTasksString)
      }
    }

    /**
     * Uses the same delivery path as sendTasksCarriedEvent, sending the new token as
     * pushTokenRefreshed. It is also dropped silently when React isn't up.
     */
    fun sendPushTokenRefreshedEvent(context: Context?, token: String) {
      val app = context?.applicationContext as? MainApplication
      if (app == null) {
        return
      }

      val reactContext = app.getReactContext()
      if (reactContext != null) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("pushTokenRefreshed", token)
      }
    }
  }

  /**
   * Runs the carry synchronously on the calling thread and returns the delta string from
   * DatabaseManager. Any exception is logged and returns null.
   */
  override fun carryTasks(): String? {
    return try {
      val db = DatabaseManager.getInstance(reactContext)
      db.carryTasksAndGetDelta()
    } catch (e: Exception) {
      Log.e(TAG, "Error carrying tasks", e)
      null
    }
  }

  override fun setupTaskCarrier() {
    CarryAlarms.rearm(reactContext, "launch")
  }

  override fun scheduleNotification(uuid: String, title: String, time: String, offsetSec: Double) {
    CarryReminders.schedule(reactContext, uuid, title, time, offsetSec)
  }

  override fun scheduleDailyNotification(uuid: String, time: String) {
    // The channel is ensured before arming, so the summary posted later has a channel to go to.
    DailySummaryScheduler.ensureChannel(reactContext)
    DailySummaryScheduler.arm(reactContext, time)
  }

  override fun refreshDailyNotification() {
    DailySummaryScheduler.arm(reactContext)
  }

  /**
   * One uuid space covers both kinds of notification. A uuid equal to the stored daily summary
   * uuid cancels the daily schedule; any other uuid is treated as a one-off reminder.
   */
  override fun removeNotification(uuid: String) {
    if (DatabaseManager.getInstance(reactContext).getDailyNotificationSettings().uuid == uuid) {
      DailySummaryScheduler.cancel(reactContext)
    } else {
      CarryReminders.cancel(reactContext, uuid)
    }
  }

  override fun getPendingReminders(promise: Promise) {
    try {
      // Settle before reading the pending set.
      CarryReminders.settle(reactContext)
      promise.resolve(CarryReminders.pendingJson(reactContext))
    } catch (error: Exception) {
      promise.reject("PENDING_REMINDERS_FAILED", error.message ?: "the store can't be read", error)
    }
  }

  override fun takePendingNotificationLink(): String? {
    return PushDeepLink.takeHeld()
  }

  /**
   * Kept as a field so that take, release and invalidate always pass the same function instance to
   * PushArrival.
   */
  private val notificationTaker: (String) -> Boolean = { json ->
    // Takes the arrival only while React is resumed; otherwise it is left unhandled here.
    if (reactContext.lifecycleState == com.facebook.react.common.LifecycleState.RESUMED) {
      emitOnNotificationArrived(json)
      true
    } else {
      false
    }
  }

  /**
   * Passing true registers notificationTaker with PushArrival, and passing false releases it.
   */
  override fun setNotificationArrivalsHandled(handled: Boolean) {
    if (handled) {
      PushArrival.take(notificationTaker)
    } else {
      PushArrival.release(notificationTaker)
    }
  }

  override fun invalidate() {
    // Released before teardown so that PushArrival isn't left with a handler bound to this
    // module's reactContext.
    PushArrival.release(notificationTaker)
    super.invalidate()
  }

  override fun getAppGroupPath(): String {
    return ""
  }

  /**
   * Exceptions resolve false, so a path that can't be checked looks the same as a missing one.
   */
  override fun fsExists(path: String, promise: Promise) {
    try {
      promise.resolve(File(path).exists())
    } catch (e: Exception) {
      Log.e(TAG, "fsExists failed for $path", e)
      promise.resolve(false)
    }
  }

  /**
   * Resolves true when the directory is already there or when mkdirs creates it along with any
   * missing parents.
   */
  override fun fsMkdirp(path: String, promise: Promise) {
    try {
      val dir = File(path)
      promise.resolve(dir.exists() || dir.mkdirs())
    } catch (e: Exception) {
      Log.e(TAG, "fsMkdirp failed for $path", e)
      promise.resolve(false)
    }
  }

  /**
   * Overwrites destPath: missing parent directories are created and an existing file is deleted
   * first. Any failure, including a missing source, resolves false rather than rejecting.
   */
  override fun fsCopyFile(srcPath: String, destPath: String, promise: Promise) {
    try {
      val src = File(srcPath)
      val dest = File(destPath)
      dest.parentFile?.let { if (!it.exists()) it.mkdirs() }
      if (dest.exists()) dest.delete()
      FileInputStream(src).use { input -> FileOutputStream(dest).use { out -> input.copyTo(out) } }
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "fsCopyFile failed $srcPath -> $destPath", e)
      promise.resolve(false)
    }
  }

  override fun fsMoveFile(srcPath: String, destPath: String, promise: Promise) {
    try {
      val src = File(srcPath)
      val dest = File(destPath)
      // The same parent-creation and overwrite steps as fsCopyFile run before the rename is tried.
      dest.parentFile?.let { if (!it.exists()) it.mkdirs() }
      if (dest.exists()) dest.delete()
      if (src.renameTo(dest)) {
        promise.resolve(true)
        return
      }
      // renameTo can fail across filesystems; fall back to copy + delete.
      FileInputStream(src).use { input -> FileOutputStream(dest).use { out -> input.copyTo(out) } }
      // The source is deleted only after the copy has completed without throwing.
      src.delete()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "fsMoveFile failed $srcPath -> $destPath", e)
      promise.resolve(false)
    }
  }

  override fun fsDeleteFile(path: String, promise: Promise) {
    try {
      val file = File(path)
      // A missing file counts as already deleted, so repeated deletes of the same path resolve
      // true.
      if (!file.exists()) { promise.resolve(true); return }
      promise.resolve(file.delete())
    } catch (e: Exception) {
      Log.e(TAG, "fsDeleteFile failed for $path", e)
      promise.resolve(false)
    }
  }

  /**
   * Resolves bare names rather than full paths. A missing path or a plain file gives an empty
   * array instead of an error.
   */
  override fun fsListDir(path: String, promise: Promise) {
    try {
      val dir = File(path)
      val names = WritableNativeArray()
      if (dir.exists() && dir.isDirectory) {
        dir.listFiles()?.forEach { names.pushString(it.name) }
      }
      promise.resolve(names)
    } catch (e: Exception) {
      Log.e(TAG, "fsListDir failed for $path", e)
      promise.resolve(WritableNativeArray())
    }
  }

  /**
   * The size in bytes is sent as a Double. A missing file resolves 0.0, the same value as an empty
   * file.
   */
  override fun fsFileSize(path: String, promise: Promise) {
    try {
      val file = File(path)
      promise.resolve(if (file.exists()) file.length().toDouble() else 0.0)
    } catch (e: Exception) {
      Log.e(TAG, "fsFileSize failed for $path", e)
      promise.resolve(0.0)
    }
  }

  /**
   * Replaces any existing contents with UTF-8 text after creating the parent directories.
   */
  override fun fsWriteFile(path: String, contents: String, promise: Promise) {
    try {
      val file = File(path)
      file.parentFile?.let { if (!it.exists()) it.mkdirs() }
      file.writeText(contents, Charsets.UTF_8)
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "fsWriteFile failed for $path", e)
      promise.resolve(false)
    }
  }

  /**
   * Runs on its own thread and resolves from there. The body goes first to a sibling temp file,
   * such as /a/b.mp4.dl-123456.tmp, so a failed or partial transfer never replaces an existing
   * destPath. The finally block disconnects and removes any leftover temp file on every path.
   */
  override fun fsDownloadFile(url: String, destPath: String, authToken: String?, promise: Promise) {
    Thread {
      val dest = File(destPath)
      val temp = File("$destPath.dl-${System.nanoTime()}.tmp")
      var conn: java.net.HttpURLConnection? = null
      try {
        val target = URI(url).toURL()
        conn = target.openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        if (!authToken.isNullOrEmpty()) {
          conn.setRequestProperty("Authorization", "Bearer $authToken")
        }
        // Reading responseCode sends the request. Only a 2xx status continues; anything else
        // resolves false before any file is written.
        val code = conn.responseCode
        if (code !in 200..299) {
          Log.e(TAG, "fsDownloadFile non-2xx ($code) for $url")
          promise.resolve(false)
          return@Thread
        }
        dest.parentFile?.let { if (!it.exists()) it.mkdirs() }
        conn.inputStream.use { input -> FileOutputStream(temp).use { out -> input.copyTo(out) } }
        // The old destination is removed only after the full body has landed in the temp file.
        if (dest.exists()) dest.delete()
        // If the rename fails, the temp file is copied into place and then deleted.
        if (!temp.renameTo(dest)) {
          FileInputStream(temp).use { input -> FileOutputStream(dest).use { out -> input.copyTo(out) } }
          temp.delete()
        }
        promise.resolve(true)
      } catch (e: Exception) {
        Log.e(TAG, "fsDownloadFile failed $url -> $destPath", e)
        promise.resolve(false)
      } finally {
        conn?.disconnect()
        if (temp.exists()) temp.delete()
      }
    }.start()
  }

  override fun videoPoster(path: String, destPath: String, maxEdge: Double, promise: Promise) {
    // Poster extraction runs off the UI thread; resolves what make returns,
    // or "" when there is no poster.
    Thread {
      val poster = try {
        // maxEdge is truncated toward zero by toInt, so 512.9 becomes 512.
        CarryVideoPoster.make(path, destPath, maxEdge.toInt())
      } catch (e: Exception) {
        Log.e(TAG, "videoPoster failed", e)
        null
      }
      promise.resolve(poster ?: "")
    }.start()
  }

  override fun registerForRemotePush() {
    // Nothing to register on Android: permission goes through
    // requestNotificationPermission and the device token comes from Firebase.
  }

  override fun releaseRemoteSyncWakes(receivedBeforeMs: Double) {
    // APNs only; no-op on Android.
  }

  override fun setStatusBarStyle(style: String) {
    // Not supported on Android via this module; no-op.
  }

  /**
   * The clipboard is read on the main looper, and the URIs are then copied on a background thread.
   * Resolves a JSON array string, which is "[]" when the clipboard is empty or holds no URI items.
   */
  override fun readClipboardMedia(destDir: String, promise: Promise) {
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    mainHandler.post {
      val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
      val clip = clipboard?.primaryClip
      if (clip == null || clip.itemCount == 0) {
        promise.resolve("[]")
        return@post
      }
      val uris = mutableListOf<android.net.Uri>()
      for (i in 0 until clip.itemCount) {
        // Items without a URI, such as plain text clips, are dropped here.
        val uri = clip.getItemAt(i)?.uri ?: continue
        uris.add(uri)
      }
      if (uris.isEmpty()) {
        promise.resolve("[]")
        return@post
      }
      Thread {
        val results = JSONArray()
        val resolver = reactContext.contentResolver
        val dir = File(destDir).apply { if (!exists()) mkdirs() }
        for (uri in uris) {
          try {
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            // Text items are skipped; only media is copied out.
            if (mime.startsWith("text/")) continue
            // For example, image/png gives png, and any type MimeTypeMap doesn't know gives bin.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
            // Random UUID names keep copies from colliding with each other or with earlier files
            // in destDir.
            val safe = UUID.randomUUID().toString()
            val out = File(dir, "$safe.$ext")
            resolver.openInputStream(uri)?.use { input ->
              FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            // A null stream or an empty copy removes the file and skips the item, so every result
            // entry points at a non-empty file.
            if (!out.exists() || out.length() == 0L) { out.delete(); continue }
            // Display name is best-effort; falls back to the generated file name.
            var displayName: String? = null
            try {
              resolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) displayName = cursor.getString(idx)
              }
            } catch (ignored: Exception) {}
            results.put(JSONObject()
              .put("path", out.absolutePath)
              .put("mimeType", mime)
              .put("originalName", displayName ?: "$safe.$ext")
              .put("sizeBytes", out.length()))
          } catch (e: Exception) {
            // A failure on one URI is logged and skipped, and the remaining URIs are still
            // processed.
            Log.e(TAG, "readClipboardMedia: failed to read $uri", e)
          }
        }
        // The result looks like
        // [{"path":"/dir/x.png","mimeType":"image/png","originalName":"photo.png","sizeBytes":1024}].
        promise.resolve(results.toString())
      }.start()
    }
  }

  override fun processStartMs(): Double {
    return try {
      // Process.getStartUptimeMillis() returns ms since boot at which the process
      // started (monotonic, same clock domain as SystemClock.uptimeMillis()).
      // Convert to wall-clock by anchoring against the current moment:
      //   wallNow - (uptimeNow - processStartUptime)
      // Any failure yields 0, which signals "unknown".
      val startUptime = android.os.Process.getStartUptimeMillis()
      val nowUptime = SystemClock.uptimeMillis()
      val nowWall = System.currentTimeMillis()
      // Example: a process start at uptime 10,000 with uptime now 15,000 and wall time 1,000,000
      // gives an elapsed time of 5,000 and a result of 995,000.
      val elapsedMs = nowUptime - startUptime
      (nowWall - elapsedMs).toDouble()
    } catch (e: Throwable) {
      0.0
    }
  }

  override fun getMemoryStatsJson(): String {
    return try {
      // getPss reports kilobytes, so it is divided by 1024 once: 204800 kB becomes 200.0. The two
      // byte figures are divided by 1024², so 52428800 becomes 50.0.
      val pssKb = android.os.Debug.getPss()
      val nativeHeapBytes = android.os.Debug.getNativeHeapAllocatedSize()
      val runtime = Runtime.getRuntime()
      // The JVM figure is the heap in use: total memory minus free memory. Any Throwable yields
      // "{}".
      val jvmHeapBytes = runtime.totalMemory() - runtime.freeMemory()
      val o = JSONObject()
      o.put("pssMb", pssKb / 1024.0)
      o.put("nativeHeapMb", nativeHeapBytes / (1024.0 * 1024.0))
      o.put("jvmHeapMb", jvmHeapBytes / (1024.0 * 1024.0))
      o.toString()
    } catch (e: Throwable) {
      "{}"
    }
  }

  override fun refreshAppBadge() {
    // The badge is refreshed by settling CarryReminders, the same call getPendingReminders makes
    // before reading.
    CarryReminders.settle(reactContext)
  }

  override fun setWidgetSessionExpired(expired: Boolean) {
    // iOS-only; no-op on Android.
  }

  override fun reloadWidgets() {
    // No-op on Android.
  }

  /**
   * Resolves asynchronously when Firebase's token task completes. A successful task with a null
   * result rejects with FCM_NO_TOKEN, and a failed task rejects with FCM_FETCH_FAILED, carrying
   * its exception.
   */
  override fun getDevicePushToken(promise: Promise) {
    FirebaseMessaging.getInstance().token
        .addOnCompleteListener { task ->
          if (task.isSuccessful) {
            val token = task.result
            if (token != null) {
              promise.resolve(token)
            } else {
              promise.reject("FCM_NO_TOKEN", "FCM returned a null token")
            }
          } else {
            promise.reject(
                "FCM_FETCH_FAILED",
                task.exception?.message ?: "FCM token fetch failed",
                task.exception,
            )
          }
        }
  }

  override fun requestNotificationPermission(promise: Promise) {
    // Below API 33, or when the permission is already held, no prompt is shown and the answer is
    // whether notifications are enabled. This can be false if the user has switched them off.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasPostNotificationsPermission()) {
      promise.resolve(notificationsEnabled())
      return
    }

    val activity = reactContext.currentActivity as? PermissionAwareActivity
    // Without a PermissionAwareActivity there is nothing to prompt from, so the promise resolves
    // false.
    if (activity == null) {
      promise.resolve(false)
      return
    }

    UiThreadUtil.runOnUiThread {
      // The asked flag is written before the prompt, so getNotificationPermission reports denied
      // from then on, whatever the outcome.
      notificationPrefs().edit().putBoolean(KEY_NOTIFICATIONS_ASKED, true).apply()
      activity.requestPermissions(
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        NOTIFICATION_PERMISSION_REQUEST
      ) { requestCode, _, grantResults ->
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) {
          // Returning false leaves other request codes to other listeners. For this request, the
          // promise resolves true only when the first grant result is PERMISSION_GRANTED, and an
          // empty result array resolves false.
          false
        } else {
          promise.resolve(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
          true
        }
      }
    }
  }

  override fun getNotificationPermission(promise: Promise) {
    // Android can't tell undetermined from denied on its own, so the prompt
    // having been shown once is remembered and counts as denied.
    promise.resolve(
      when {
        // The checks run in order: enabled notifications always give granted. Below API 33, or
        // with the permission held but notifications switched off, the answer is denied.
        notificationsEnabled() -> "granted"
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "denied"
        hasPostNotificationsPermission() -> "denied"
        notificationPrefs().getBoolean(KEY_NOTIFICATIONS_ASKED, false) -> "denied"
        else -> "undetermined"
      }
    )
  }

  private fun notificationsEnabled(): Boolean {
    return NotificationManagerCompat.from(reactContext).areNotificationsEnabled()
  }

  private fun hasPostNotificationsPermission(): Boolean {
    // Always false below API 33, so callers check the SDK version separately where that matters.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun notificationPrefs(): SharedPreferences =
    reactContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)

  /**
   * Attachments live under the app's internal files directory, returned as an absolute path.
   */
  override fun fsAttachmentsRoot(): String = reactContext.filesDir.absolutePath
}
