/*
 * Tells the caller when the local calendar day may have changed, using two sources. The first is
 * date, time and time zone broadcasts; the second is a handler post scheduled one second after
 * each next local midnight. While running, a broadcast always calls onChange and re-arms the wake.
 * The midnight wake calls onChange only when the day string differs from the last one seen, then
 * re-arms itself. receiver doubles as the running flag, so callbacks arriving after stop do
 * nothing.
 */
package com.dorvovik.carry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Watches the local calendar day and says when it might have changed.
 *
 * It reacts to date, time and time zone broadcasts, and additionally
 * schedules a wake shortly after each local midnight.
 *
 * It does not decide whether anything is *due*; it only tells the
 * caller, through [onChange], that the day may have changed.
 *
 * @param handler the midnight runnable and the receiver are delivered
 *   on this handler's thread.
 * @param now injected so the arithmetic is testable without moving the
 *   real clock.
 */
class CarryDayWatch(
  private val context: Context,
  private val handler: Handler,
  private val now: () -> Long = { System.currentTimeMillis() },
  private val zone: () -> TimeZone = { TimeZone.getDefault() },
  private val onChange: (trigger: String) -> Unit,
) {

  private var receiver: BroadcastReceiver? = null
  // Empty until start. onBroadcast and onMidnight keep it current, so a midnight wake after a broadcast
  // on the same day does not report twice.
  private var lastDay: String = ""

  private val midnight: Runnable = Runnable { onMidnight() }

  val running: Boolean get() = receiver != null

  /**
   * Start watching. Idempotent — a second call while running is a no-op.
   */
  fun start() {
    if (receiver != null) return
    // The baseline is taken before arming, so the first midnight wake compares against the day
    // watching started.
    lastDay = dayOf(now(), zone())

    val r = object : BroadcastReceiver() {
      override fun onReceive(c: Context?, intent: Intent?) {
        // A null action is passed on as an empty trigger.
        onBroadcast(intent?.action ?: "")
      }
    }
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_DATE_CHANGED)
      addAction(Intent.ACTION_TIME_CHANGED)
      addAction(Intent.ACTION_TIMEZONE_CHANGED)
    }
    // Registered dynamically and not exported, delivered on [handler].
    ContextCompat.registerReceiver(
        context,
        r,
        filter,
        /* broadcastPermission = */ null,
        handler,
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    receiver = r

    arm()
  }

  fun stop() {
    // Removed even when not running, so a pending wake is always cleared.
    handler.removeCallbacks(midnight)
    val r = receiver ?: return
    receiver = null
    try {
      context.unregisterReceiver(r)
    } catch (_: IllegalArgumentException) {
      // Not registered — already gone.
    }
  }

  private fun onBroadcast(trigger: String) {
    // Drops broadcasts that were already queued when stop ran.
    if (receiver == null) return
    lastDay = dayOf(now(), zone())
    Log.i(TAG, "day may have changed: $trigger ($lastDay)")
    onChange(trigger)
    // A time zone change moves tomorrow. Re-arm from the new zone.
    arm()
  }

  private fun onMidnight() {
    if (receiver == null) return
    val today = dayOf(now(), zone())
    // Only report when the day in the current zone actually differs.
    if (today != lastDay) {
      lastDay = today
      Log.i(TAG, "midnight: $today")
      onChange(TRIGGER_MIDNIGHT)
    }
    arm()
  }

  /**
   * Schedule the next midnight, plus [MIDNIGHT_SLACK_MS] of slack so the
   * wake lands after the date has changed.
   */
  private fun arm() {
    // Removed first so at most one midnight wake is pending.
    handler.removeCallbacks(midnight)
    val wait = msToNextMidnight(now(), zone()) + MIDNIGHT_SLACK_MS
    handler.postDelayed(midnight, wait)
    Log.i(TAG, "next midnight in ${wait / 1000}s")
  }

  companion object {
    private const val TAG = "CarryDayWatch"

    /** What a midnight wake reports, so callers can tell it from a broadcast. */
    const val TRIGGER_MIDNIGHT = "midnight"

    /** Slack added after midnight before the scheduled wake. */
    const val MIDNIGHT_SLACK_MS = 1_000L

    /**
     * `YYYY-MM-DD` in [zone] at [ms].
     */
    fun dayOf(ms: Long, zone: TimeZone): String {
      val c = Calendar.getInstance(zone).apply { timeInMillis = ms }
      // Calendar months are zero-based, so the +1 turns January's 0 into "01".
      return String.format(
          Locale.ROOT,
          "%04d-%02d-%02d",
          c.get(Calendar.YEAR),
          c.get(Calendar.MONTH) + 1,
          c.get(Calendar.DAY_OF_MONTH),
      )
    }

    /**
     * Milliseconds from [nowMs] until the next local midnight.
     *
     * Computed by adding a calendar day and zeroing the clock rather
     * than by adding 24 hours, so daylight saving does not put the next
     * wake in the middle of the day.
     */
    fun msToNextMidnight(nowMs: Long, zone: TimeZone): Long {
      val next = Calendar.getInstance(zone).apply {
        timeInMillis = nowMs
        // Example: at 23:59:59.500 local time this yields 00:00:00.000 the next day, a 500 ms gap,
        // so arm waits 1500 ms. On a daylight-saving day the gap from a midnight can be 23 or 25
        // hours.
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
      }
      // Clamped at zero so postDelayed never receives a negative delay.
      return (next.timeInMillis - nowMs).coerceAtLeast(0)
    }
  }
}
