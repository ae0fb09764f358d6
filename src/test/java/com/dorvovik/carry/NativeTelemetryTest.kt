/*
 * Exercises the telemetry module as if each test ran in a new process, resetting the singletons'
 * statics by reflection before a new host and module are made. The tests cover the event queue's
 * priority order, upload, attempts and eviction, and opt-in and session kept across processes.
 * They also cover crash and blob files spooled to disk and drained into the queue, per-day
 * counters, and the memory and ANR monitors writing rows. After each test the watchdog's poll
 * thread is told to stop and is joined, so it does not outlive the test.
 */
package com.dorvovik.carry

import android.os.Looper
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class NativeTelemetryTest {
  private lateinit var js: ReactTestHost
  private lateinit var telemetry: NativeTelemetryModule

  @Before
  fun freshProcess() {
    // Each test is a new process: the singletons start over.
    setStatic(TelemetryDatabase::class.java, "instance", null)
    setStatic(CarryMemorySnapshotter::class.java, "installed", false)
    setStatic(CarryAnrWatchdog::class.java, "installed", false)
    setStatic(CarryAnrWatchdog::class.java, "stopRequested", false)
    setStatic(TelemetryBlobWriter::class.java, "blobsDir", null)
    setStatic(CarryCrashReporter::class.java, "installed", false)
    js = ReactTestHost(NativeTelemetryPackage())
    telemetry = js.module("NativeTelemetry")
  }

  @After
  fun stopTheWatchdog() {
    // The join waits for the poll thread to see stopRequested and exit; a null thread means the
    // watchdog never started.
    setStatic(CarryAnrWatchdog::class.java, "stopRequested", true)
    (getStatic(CarryAnrWatchdog::class.java, "pollThread") as Thread?)?.join()
  }

  /**
   * drain takes its limit as a Double, the way a JS number arrives, and returns a JSON array
   * string that is parsed here into objects.
   */
  private fun drained(limit: Int = 50): List<JSONObject> =
    JSONArray(telemetry.drain(limit.toDouble())).let { a -> (0 until a.length()).map(a::getJSONObject) }

  @Test
  fun queuedEventsDrainByPriorityUntilUploadedOrEvicted() {
    // Enqueued before opt-in, so it shows up in no drain below.
    telemetry.enqueue("event", "dropped", "t0", "{}", 0.0)
    telemetry.setEnabled(true)
    telemetry.enqueue("event", "low", "t1", "{\"a\":1}", 0.0)
    telemetry.enqueueBatch("""[{"name":"batch1"},{"name":"batch2","priority":0}]""")
    telemetry.enqueue("event", "high", "t2", "{}", 2.0)

    val first = drained()
    // high (priority 2) comes first, then the priority-0 rows in insert order, with batch1, which
    // gave no priority, sorting as 0.
    assertEquals(listOf("high", "low", "batch1", "batch2"), first.map { it.getString("name") })
    assertEquals(1, first[1].getJSONObject("payload").getInt("a"))

    // Ids go back as strings. Per the drain after these calls, the uploaded row is gone,
    // evictOldest reports one row removed, and 'low' is gone, leaving the two batch rows.
    telemetry.markUploaded(first[0].getLong("id").toString())
    telemetry.bumpAttempts(first[1].getLong("id").toString())
    assertEquals(1.0, telemetry.evictOldest(2.0), 0.0)
    val second = drained()
    assertEquals(listOf("batch1", "batch2"), second.map { it.getString("name") })

    // After purge there is nothing to drain.
    telemetry.purge()
    assertEquals(emptyList<JSONObject>(), drained())
  }

  @Test
  fun optInLastsIntoTheNextSessionAndTheNextProcess() {
    assertFalse(telemetry.getEnabled())
    telemetry.setEnabled(true)
    val session = telemetry.startSession(812.0, "1.0", "15", "robo")
    assertEquals(session, telemetry.getSessionId())

    // freshProcess replaces js and telemetry, so the lines after it talk to a new module instance.
    freshProcess()
    // Any blocking call runs after the new instance has loaded what the last process stored.
    telemetry.drain(1.0)
    assertTrue(telemetry.getEnabled())
    assertEquals(session, telemetry.getSessionId())

    // A choice and a session made before the next process has loaded are newer than the stored ones.
    freshProcess()
    // Set before the stored state loads; the asserts show that this choice and the new session win
    // over what was stored.
    telemetry.setEnabled(false)
    val next = telemetry.startSession(640.0, "1.0", "15", "robo")
    assertFalse(telemetry.getEnabled())
    assertEquals(next, telemetry.getSessionId())
  }

  @Test
  fun crashesAndBlobsSpooledOnDiskReachTheQueue() {
    telemetry.setEnabled(true)
    // Installing points both writers at this app's directories, which drainCrashes and drainBlobs
    // read.
    CarryCrashReporter.install(js.activity.application)
    TelemetryBlobWriter.install(js.activity.application)
    telemetry.writeCrashFileForTesting("crash.test", "{\"why\":\"x\"}")
    TelemetryBlobWriter.writeBlob("carry.run", "{\"count\":3}")
    assertTrue(telemetry.writeCrash("crash.js", "t", "{}"))

    // Each spooled file is drained once, so a second drainBlobs returns an empty array, and all
    // three names also reach the event queue.
    assertEquals("crash.test", JSONArray(telemetry.drainCrashes()).getJSONObject(0).getString("name"))
    assertEquals("carry.run", JSONArray(telemetry.drainBlobs()).getJSONObject(0).getString("name"))
    assertEquals("[]", telemetry.drainBlobs())
    assertEquals(setOf("crash.test", "crash.js", "carry.run"), drained().map { it.getString("name") }.toSet())
  }

  @Test
  fun countersAddUpPerDayAndPastDaysDrain() {
    // Counts for one name and day add up: 2 + 3 = 5 on 2026-12-15.
    telemetry.incrementCounter("opens", 2.0, "2026-12-15")
    telemetry.incrementCounter("opens", 3.0, "2026-12-15")
    telemetry.incrementCounter("opens", 1.0, "2026-12-16")

    // The cutoff day keeps its own row: the 15th's row is returned and removed, and the 16th's row
    // stays for readCounters.
    val past = JSONArray(telemetry.drainCounters("2026-12-16"))
    assertEquals(1, past.length())
    assertEquals(5, past.getJSONObject(0).getInt("value"))
    val left = JSONArray(telemetry.readCounters())
    assertEquals(1, left.length())
    assertEquals("2026-12-16", left.getJSONObject(0).getString("dateString"))
  }

  @Test
  fun theMonitorsWriteTheirRowsFromTheFirstSampleOfAnOptedInProcess() {
    telemetry.setEnabled(true)
    // Opt-in and a session are stored first, so the monitors start in a new process that must load
    // them.
    telemetry.startSession(0.0, "1.0", "15", "robo")
    freshProcess()

    js.idle()
    telemetry.startMemorySnapshotter()
    telemetry.startAnrWatchdog()
    // Runs the two starts' main-thread steps only: the watchdog's frame callbacks would keep an
    // idling looper busy.
    repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
    // The main thread misses its beat for longer than the threshold.
    ShadowSystemClock.advanceBy(Duration.ofMillis(400))
    // A real sleep: the watchdog polls on its own thread, which needs wall time to notice the
    // advanced clock and write its row.
    Thread.sleep(300)

    val names = drained().map { it.getString("name") }
    assertTrue(names.toString(), "perf.memory_snapshot" in names)
    assertTrue(names.toString(), "perf.anr" in names)
  }

  private fun setStatic(owner: Class<*>, field: String, value: Any?) {
    owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
  }

  private fun getStatic(owner: Class<*>, field: String): Any? =
    owner.getDeclaredField(field).apply { isAccessible = true }.get(null)
}
