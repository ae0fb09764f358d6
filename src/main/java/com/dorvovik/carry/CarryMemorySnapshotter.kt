/*
 * Samples memory on one daemon background thread. start creates the executor, takes an immediate
 * sample, schedules a repeating one, and registers a process lifecycle observer on the main
 * thread. That observer takes a fresh sample and restarts the schedule whenever the app comes to
 * the foreground, and cancels it when the app goes to the background. Each sample reads PSS, Java
 * heap and native heap figures, packs them into JSON and inserts one telemetry row; any failure is
 * logged and the row dropped.
 */
package com.dorvovik.carry

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Periodically captures process-wide memory readings and writes them to
 * telemetry under event id `perf.memory_snapshot`:
 *
 *  - `rss_bytes` — total Pss of the process from
 *    `ActivityManager.getProcessMemoryInfo`.
 *  - `java_heap_used_bytes` — `Runtime.totalMemory() - freeMemory()`.
 *  - `native_heap_used_bytes` / `native_heap_total_bytes` —
 *    `Debug.getNativeHeapAllocatedSize()` / `Debug.getNativeHeapSize()`.
 *  - `foreground` — always true; sampling only runs while foreground.
 *
 * Rows are written via `TelemetryDatabase.insertDirect`, so no JS bridge
 * is needed.
 */
@Suppress("ConstructorParameterNaming")
object CarryMemorySnapshotter {
  @Suppress("MagicNumber")
  private const val INTERVAL_MIN = 5L
  private const val TAG = "CarryMemorySnapshot"

  /**
   * Set inside the synchronized start, so a second call returns early and keeps the first call's
   * context and executor.
   */
  @Volatile private var installed = false
  private var executor: ScheduledExecutorService? = null
  private var future: ScheduledFuture<*>? = null
  private var appContext: Context? = null
  /**
   * SimpleDateFormat is not thread-safe; it is only used from captureAndEmit, which runs solely on
   * the single executor thread. Output uses milliseconds, a literal Z, and UTC.
   */
  private val isoFormatter: SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }

  /**
   * Idempotent install. Subscribes the scheduler to the app's process
   * lifecycle so samples only run while foreground. Takes a first
   * sample right away, then one every [INTERVAL_MIN] minutes.
   */
  @JvmStatic
  @Synchronized
  fun start(context: Context) {
    if (installed) return
    installed = true
    appContext = context.applicationContext
    // The daemon flag keeps this thread from holding the process open.
    executor = Executors.newSingleThreadScheduledExecutor { r ->
      Thread(r, "carry-telemetry-memsnap").apply {
        isDaemon = true
      }
    }

    // Lifecycle must be observed on the main thread (ProcessLifecycleOwner
    // requires that). Marshal there, then register a callback that
    // (un)schedules the periodic sample.
    try {
      // post is asynchronous, so registration happens after start returns; if the process is
      // already started, adding the observer replays onStart, which takes another sample and
      // restarts the schedule.
      Handler(Looper.getMainLooper()).post {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
      }
    } catch (e: Exception) {
      Log.w(TAG, "lifecycle subscribe failed", e)
    }

    // Initial sample on the background thread so the first row appears
    // the moment we install.
    executor?.submit { captureAndEmit() }
    // This schedules unconditionally, with the first repeat five minutes out; onStop cancels it if
    // the app is in the background.
    scheduleIfForeground()
  }

  /**
   * Without restart an existing future is kept. With restart the old one is cancelled without
   * interrupting a running sample, and a new one is anchored to now: a foreground at time T gives
   * samples at T+5 and T+10 minutes.
   */
  private fun scheduleIfForeground(restart: Boolean = false) {
    if (restart) {
      future?.cancel(false)
      future = null
    }
    if (future != null) return
    future = executor?.scheduleAtFixedRate({ captureAndEmit() }, INTERVAL_MIN, INTERVAL_MIN, TimeUnit.MINUTES)
  }

  private val lifecycleObserver =
    object : DefaultLifecycleObserver {
      override fun onStart(owner: LifecycleOwner) {
        // Sample immediately on foreground and re-anchor the periodic
        // schedule to now.
        executor?.submit { captureAndEmit() }
        scheduleIfForeground(restart = true)
      }

      override fun onStop(owner: LifecycleOwner) {
        // No sampling while in the background.
        future?.cancel(false)
        future = null
      }
    }

  private fun captureAndEmit() {
    // Before start has set appContext, nothing is sampled.
    val ctx = appContext ?: return
    val snap = readSnapshot(ctx)
    val data = JSONObject().apply {
      put("rss_bytes", snap.totalPssBytes)
      put("java_heap_used_bytes", snap.javaHeapUsedBytes)
      put("native_heap_used_bytes", snap.nativeHeapUsedBytes)
      put("native_heap_total_bytes", snap.nativeHeapTotalBytes)
      put("foreground", true)
    }
    // Catching here matters because scheduleAtFixedRate suppresses all later runs once a task
    // throws.
    try {
      TelemetryDatabase.getInstance(ctx).insertDirect(
        "perf",
        "perf.memory_snapshot",
        isoFormatter.format(Date()),
        data.toString(),
        0
      )
    } catch (e: Exception) {
      Log.w(TAG, "insertDirect failed", e)
    }
  }

  private fun readSnapshot(context: Context): Snapshot {
    // Per-process totalPss requires `getProcessMemoryInfo` on the
    // ActivityManager; the value is in KiB.
    val pssBytes = try {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val mi = am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
      // totalPss is in KiB, so 150000 becomes 153600000 bytes; an empty result or a failure yields
      // 0.
      if (mi.isNotEmpty()) mi[0].totalPss.toLong() * 1024L else 0L
    } catch (e: Exception) {
      Log.w(TAG, "getProcessMemoryInfo failed", e)
      0L
    }

    val rt = Runtime.getRuntime()
    // Example: 64 MiB total with 24 MiB free reports 40 MiB in use.
    val javaUsed = rt.totalMemory() - rt.freeMemory()
    val nativeUsed = Debug.getNativeHeapAllocatedSize()
    val nativeTotal = Debug.getNativeHeapSize()
    return Snapshot(pssBytes, javaUsed, nativeUsed, nativeTotal)
  }

  @Suppress("ConstructorParameterNaming")
  private data class Snapshot(
    val totalPssBytes: Long,
    val javaHeapUsedBytes: Long,
    val nativeHeapUsedBytes: Long,
    val nativeHeapTotalBytes: Long
  )
}
