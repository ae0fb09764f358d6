package com.dorvovik.carry

import android.os.Handler
import android.os.Looper
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarryDayWatchTest {

  @Test
  fun theMidnightWakeSaysSoOnlyWhenTheDayHasTurned() {
    val zone = TimeZone.getTimeZone("Europe/Berlin")
    // 2026-03-28 23:00 in Berlin; the night after it loses an hour to daylight saving.
    var now = 1774735200000L
    val seen = mutableListOf<String>()
    val watch = CarryDayWatch(RuntimeEnvironment.getApplication(), Handler(Looper.getMainLooper()), { now }, { zone }) { seen += it }
    watch.start()

    val wait = CarryDayWatch.msToNextMidnight(now, zone)
    assertEquals(TimeUnit.HOURS.toMillis(1), wait)
    // The wake comes back before the day has turned (the clock was set back): nothing is said.
    ShadowLooper.idleMainLooper(wait + CarryDayWatch.MIDNIGHT_SLACK_MS, TimeUnit.MILLISECONDS)
    assertEquals(emptyList<String>(), seen)

    now += wait + CarryDayWatch.MIDNIGHT_SLACK_MS
    // Midnight of the 29th plus 1 s: the next one is 23 hours away, not 24.
    assertEquals(TimeUnit.HOURS.toMillis(23) - 1000, CarryDayWatch.msToNextMidnight(now, zone))
    ShadowLooper.idleMainLooper(wait + CarryDayWatch.MIDNIGHT_SLACK_MS, TimeUnit.MILLISECONDS)
    assertEquals(listOf(CarryDayWatch.TRIGGER_MIDNIGHT), seen)
    watch.stop()
  }
}
