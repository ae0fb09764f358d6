/*
 * Checks how past work is carried to today in a Robolectric process. Before each test the database
 * is rebuilt and the React host and blob writer statics are cleared. The carry is reached three
 * ways: a direct call on the utils module, the nightly alarm, and a boot broadcast. Each test
 * reads the tables back with raw SQL. The open task and the note must move to today, while the
 * completed and deleted tasks keep yesterday. The alarm and boot tests also inspect which alarms
 * the shadow alarm manager holds afterwards.
 */
package com.dorvovik.carry

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.dorvovik.carry.CarryMainDb.day
import com.facebook.react.defaults.DefaultReactHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class CarryTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each read sees the shadow's current list after alarms are armed, fired or
   * cancelled.
   */
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

  @Before
  fun pastWork() {
    // Robolectric runs frame callbacks at once unless paused; the ANR watchdog posts one a frame.
    ShadowChoreographer.setPaused(true)
    // One row per case: an open task two days back whose text holds quotes (checked to survive the
    // JSON delta), a completed and a deleted task from yesterday, a note three days back, and an
    // enabled daily notification setting.
    CarryMainDb.build(app,
      "tasks" to mapOf("id" to "open", "text" to "Call \"Bo\"", "dateString" to day(-2), "completed" to 0),
      "tasks" to mapOf("id" to "done", "dateString" to day(-1), "completed" to 1),
      "tasks" to mapOf("id" to "gone", "dateString" to day(-1), "deletedAt" to "2026-01-01"),
      "notes" to mapOf("id" to "note", "dateString" to day(-3)),
      "settings" to mapOf("id" to 1, "dailyNotificationUuid" to "daily", "dailyNotificationTime" to "1970-01-01T07:04:00.000Z", "dailyNotificationEnabled" to 1),
    )
    // A new process: no React host yet, and the blob writer installs into this app's files.
    DefaultReactHost::class.java.getDeclaredField("sReactHost").apply { isAccessible = true }.set(null, null)
    TelemetryBlobWriter::class.java.getDeclaredField("blobsDir").apply { isAccessible = true }.set(null, null)
  }

  private fun rows(sql: String) = CarryMainDb.query(app, sql)

  @Test
  fun carryTasksMovesPastOpenTasksAndNotesToTodayAndReturnsTheDelta() {
    val js = ReactTestHost(NativeUtilsPackage())
    // The delta is a JSON string listing only moved tasks: of the three seeded tasks only 'open'
    // appears, and the table check below shows the other two kept yesterday.
    val delta = JSONObject(js.module<NativeUtilsModule>("NativeCarryUtils").carryTasks()!!)

    val task = delta.getJSONArray("tasks").getJSONObject(0)
    assertEquals(1, delta.getJSONArray("tasks").length())
    assertEquals("Call \"Bo\"", task.getString("text"))
    assertEquals(day(0), task.getString("dateString"))
    assertEquals(listOf(listOf("done", day(-1)), listOf("gone", day(-1)), listOf("open", day(0))),
      rows("SELECT id, dateString FROM tasks ORDER BY id"))
    assertEquals(listOf(listOf(day(0))), rows("SELECT dateString FROM notes"))
  }

  @Test
  fun theNightlyAlarmCarriesTellsJsWritesItsRunAndArmsTheNextMidnight() {
    val mainApp = app as MainApplication
    val js = mainApp.reactHost.currentReactContext!!
    val heard = mutableListOf<Pair<String, Any?>>()
    js.setJSEventListener { name, payload -> heard += name to payload }

    CarryAlarms.armCarry(app)
    // single fails on none or on duplicates, so armCarry must leave exactly one DAILY_CARRY alarm.
    val nightly = alarms.single { it.operation.let(::shadowOf).savedIntent.action == "DAILY_CARRY" }
    // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it and
    // runs the carry.
    nightly.operation!!.send()
    shadowOf(android.os.Looper.getMainLooper()).idle()

    assertEquals(listOf(listOf(day(0))), rows("SELECT dateString FROM tasks WHERE id = 'open'"))
    assertEquals("tasksCarried", heard.single().first)
    val blobs = File(app.filesDir, "telemetry-blobs").listFiles()!!.map { JSONObject(it.readText()) }
    // The alarm's run is told apart from other blobs by its payload trigger; its asserted count of
    // 1 matches the single open past task in the seed.
    val run = blobs.single { it.getJSONObject("payload").optString("trigger") == "alarm" }
    assertEquals(1, run.getJSONObject("payload").getInt("count"))
    // Looked up again after the fire: one DAILY_CARRY alarm must be armed, at the next midnight in
    // the default zone from the current clock.
    val next = alarms.single { shadowOf(it.operation).savedIntent.action == "DAILY_CARRY" }
    assertEquals(CarryAlarms.nextMidnight(System.currentTimeMillis(), java.util.TimeZone.getDefault()), next.triggerAtTime)
  }

  @Test
  fun aBootCarriesAndReArmsTheCarryTheSummaryAndEveryReminder() {
    // A reminder two hours ahead gives the boot something to re-arm besides the carry and the
    // summary.
    CarryReminders.schedule(app, "open", "Call", java.time.Instant.now().plusSeconds(7200).toString(), 0.0)
    val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // The device restarted: no alarm survives.
    alarms.toList().forEach { manager.cancel(it.operation) }

    // setPackage makes the broadcast explicit to this app's receivers.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    shadowOf(android.os.Looper.getMainLooper()).idle()

    assertEquals(listOf(listOf(day(0))), rows("SELECT dateString FROM tasks WHERE id = 'open'"))
    val actions = alarms.map { shadowOf(it.operation).savedIntent.action }.toSet()
    // Compared as a set of actions, so any missing kind fails the test.
    assertEquals(setOf("DAILY_CARRY", DailySummaryScheduler.SUMMARY_ACTION, CarryReminders.ACTION), actions)
  }
}
