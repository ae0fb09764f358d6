/*
 * Watches the main thread for stalls: a per-frame Choreographer callback stamps an uptime
 * heartbeat, and a separate daemon thread polls it every 50 ms. When the heartbeat is at least 250
 * ms old while the app is foregrounded, the poller records one perf.anr row into the telemetry
 * database, holding the elapsed time and a main-thread stack. The process lifecycle observer
 * clears the foreground flag on stop. On start it sets the flag again and resets the heartbeat, so
 * time spent in the background is not counted. Nothing runs until start is called, and all shared
 * state lives in atomics read by both the main and poll threads.
 */
package com.dorvovik.carry

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Detects main-thread stalls and emits a `perf.anr` telemetry event.
 *
 * **Mechanism:**
 * 1. A [Choreographer.FrameCallback] on the main thread bumps a `lastBeatMs`
 *    timestamp every frame.
 * 2. A dedicated daemon polls `lastBeatMs` every [pollIntervalMs]. If
 *    the elapsed time since the last beat reaches [stallThresholdMs] while
 *    foregrounded, the main thread has stopped pumping frames — emit a
 *    `perf.anr` event with the duration + a stack snapshot of the main
 *    thread at detection time.
 *
 * Stall checks are gated on foreground state via [ProcessLifecycleOwner]
 * (subscribed from [start]).
 *
 * **Lifecycle:** Installed via [start]. The watchdog runs for the lifetime
 * of the process.
 */
object CarryAnrWatchdog {

  private const val tag = "CarryAnrWatchdog"

  /** Time since last main-thread beat. Past this, main is stalled. */
  private const val stallThresholdMs = 250L

  /** How often the poller wakes to check. Lower = finer detection, more CPU. */
  private const val pollIntervalMs = 50L

  /** ISO 8601 UTC timestamp formatter for the perf.anr event. */
  private val isoFormatter: SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }

  /**
   * Written by the main thread and read by the poller. It stays zero until the first main-thread
   * post runs bumpBeat, and the poller treats zero as no baseline yet.
   */
  private val lastBeatMs: AtomicLong = AtomicLong(0L)
  /**
   * Starts true, so stalls are still checked if the lifecycle subscription fails.
   */
  private val foregrounded: AtomicBoolean = AtomicBoolean(true)
  /**
   * Set when a stall has been reported, so one stall yields one event. It is cleared when the
   * poller sees a fresh beat, or by onStart.
   */
  private val stallActive: AtomicBoolean = AtomicBoolean(false)
  @Volatile private var installed = false
  @Volatile private var appContext: Context? = null
  @Volatile private var pollThread: Thread? = null
  @Volatile private var stopRequested = false

  /**
   * Install the watchdog. Idempotent — second call is a no-op.
   */
  @JvmStatic
  @Synchronized
  fun start(context: Context) {
    if (installed) return
    installed = true
    // Kept as the application context so the singleton does not hold an activity. emitAnr returns
    // early while this is null.
    appContext = context.applicationContext

    // Subscribe to lifecycle events and schedule the per-frame beat via
    // Choreographer. Both must run on the main thread.
    Handler(Looper.getMainLooper()).post {
      try {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
      } catch (e: Exception) {
        // Best-effort: without lifecycle events `foregrounded` stays true.
        Log.w(tag, "lifecycle subscribe failed", e)
      }
      // Seeds the heartbeat before the first frame so the poller has a baseline.
      bumpBeat()
      Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    // Start the poller on its own daemon thread so it doesn't share the main thread.
    startPollThread()
  }

  private val lifecycleObserver =
      object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          foregrounded.set(true)
          // Reset baseline on resume so the post-suspension frame doesn't
          // produce an artificially-long beat.
          bumpBeat()
          stallActive.set(false)
        }

        override fun onStop(owner: LifecycleOwner) {
          foregrounded.set(false)
        }
      }

  private val frameCallback: Choreographer.FrameCallback =
      object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
          bumpBeat()
          // A frame callback fires once per post, so re-posting from inside doFrame keeps the
          // heartbeat going every frame.
          Choreographer.getInstance().postFrameCallback(this)
        }
      }

  private fun bumpBeat() {
    lastBeatMs.set(SystemClock.uptimeMillis())
  }

  private fun startPollThread() {
    val t = Thread({
      try {
        while (!stopRequested) {
          Thread.sleep(pollIntervalMs)
          // Background time is skipped, not counted as a stall.
          if (!foregrounded.get()) continue
          val last = lastBeatMs.get()
          // `last = 0` means no beat has been recorded yet. Skip.
          if (last == 0L) continue
          val now = SystemClock.uptimeMillis()
          val elapsed = now - last
          // Example: a last beat at 1000 and now at 1260 gives elapsed 260, which meets the 250
          // threshold. Because the poller sleeps 50 ms between checks, detection lands roughly 250
          // to 300 ms after the last beat.
          if (elapsed >= stallThresholdMs) {
            // Edge: only emit once per stall. Reset on the next beat.
            if (stallActive.compareAndSet(false, true)) {
              // duration_ms is therefore the elapsed time at first detection, not the full length
              // of the stall.
              emitAnr(elapsed)
            }
          } else if (stallActive.get()) {
            // First beat after a stall — clear the flag.
            stallActive.set(false)
          }
        }
      } catch (ignored: InterruptedException) {
        // Daemon; interrupt ends the poller quietly.
      } catch (t: Throwable) {
        Log.w(tag, "watchdog thread died", t)
      }
    }, "carry-anr-watchdog")
    t.isDaemon = true
    pollThread = t
    t.start()
  }

  /**
   * Build and write a `perf.anr` event. Captures a stack snapshot of
   * the main thread at the moment we detect the stall — useful for
   * understanding the call site, but may already be past the offending
   * statement if the stall started quickly.
   */
  private fun emitAnr(durationMs: Long) {
    val ctx = appContext ?: return
    // Read from the poll thread while main may still be stalled, so the stack shows where main
    // sits at this moment.
    val mainThread: Thread = Looper.getMainLooper().thread
    val stack: Array<StackTraceElement> =
        try {
          mainThread.stackTrace
        } catch (_: Throwable) {
          emptyArray()
        }
    val sb = StringBuilder()
    for (frame in stack) {
      sb.append(frame.className).append('.').append(frame.methodName)
      // Each frame renders like Foo.bar(Foo.kt:42), with "?" in place of a missing file name.
      sb.append('(').append(frame.fileName ?: "?").append(':').append(frame.lineNumber)
      sb.append(")\n")
    }
    val payload = JSONObject().apply {
      put("duration_ms", durationMs)
      put("threshold_ms", stallThresholdMs)
      put("has_stack", sb.isNotEmpty())
      if (sb.isNotEmpty()) put("stack", sb.toString())
    }
    // Direct write into the telemetry database.
    try {
      // Failures are only logged, so a database error never ends the poll thread.
      TelemetryDatabase.getInstance(ctx).insertDirect(
          "perf",
          "perf.anr",
          isoFormatter.format(Date()),
          payload.toString(),
          0,
      )
    } catch (t: Exception) {
      Log.w(tag, "insertDirect failed", t)
    }
  }
}
