/*
 * Drives task reminders and the daily summary through the NativeCarryUtils module, as JS would,
 * against a seeded database, then checks the alarms Robolectric records, fires them by hand and
 * reads back the posted notifications. Every test starts from the @Before seed: two open tasks for
 * today, one an hour past and one two hours ahead, plus settings with the daily notification
 * enabled. Alarms are picked out by their intent's action, and ring stands in for the system
 * delivering one: it cancels the alarm and calls the named receiver directly, so any alarm found
 * afterwards was armed by the receiver.
 */
package com.dorvovik.carry

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.BroadcastReceiver
import com.dorvovik.carry.CarryMainDb.day
import java.time.Instant
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
  private val app = RuntimeEnvironment.getApplication()
  private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * Matches each scheduled alarm by the action of the intent saved in its PendingIntent, so
   * reminder and summary alarms can be told apart.
   */
  private fun alarmsFor(action: String) = shadowOf(alarmManager).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

  // Millisecond times, so that the overdue count's text comparison reads them as the instants they are.
  private val due = Instant.ofEpochMilli(System.currentTimeMillis() + 7_200_123)
  private lateinit var js: ReactTestHost
  private lateinit var utils: NativeUtilsModule

  @Before
  fun tasksWithReminders() {
    ShadowChoreographer.setPaused(true)
    // The seed runs before the React host is built; "late" is an hour old and "soon" sits at due,
    // two hours ahead.
    CarryMainDb.build(app,
      "tasks" to mapOf("id" to "soon", "text" to "Call the plumber", "dateString" to day(0), "completed" to 0, "time" to due.toString()),
      "tasks" to mapOf("id" to "late", "text" to "Pay rent", "dateString" to day(0), "completed" to 0, "time" to Instant.now().minusSeconds(3600).toString()),
      "settings" to mapOf("id" to 1, "dailyNotificationUuid" to "daily", "dailyNotificationTime" to "1970-01-01T07:04:00.000Z", "dailyNotificationEnabled" to 1),
    )
    js = ReactTestHost(NativeUtilsPackage())
    // module casts without a check, so a wrong name or module type fails here rather than inside a
    // test.
    utils = js.module("NativeCarryUtils")
  }

  /** The alarm goes off: its intent reaches the receiver it names. */
  private fun ring(alarm: ShadowAlarmManager.ScheduledAlarm) {
    // Cancelling first mirrors a one-shot alarm that has gone off, and it means any alarm left
    // afterwards was armed by the receiver itself.
    alarmManager.cancel(alarm.operation)
    val intent = shadowOf(alarm.operation).savedIntent
    (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
  }

  @Test
  fun aReminderIsArmedFiresWithTheOverdueCountAndComesDown() {
    utils.scheduleNotification("soon", "Call", due.toString(), 600.0)
    val alarm = alarmsFor(CarryReminders.ACTION).single()
    // The alert is 600 seconds before due, then floored to the whole minute: due is now plus
    // 7,200,123 ms, minus 600,000 gives now plus 6,600,123 ms, and the division by 60,000 drops
    // the seconds and milliseconds.
    assertEquals((due.toEpochMilli() - 600_000) / 60_000 * 60_000, alarm.triggerAtTime)
    // Awaited plays the JS promise; the module settles it synchronously here with a JSON array
    // string.
    val pending = ReactTestHost.Awaited().also(utils::getPendingReminders)
    assertEquals("soon", JSONArray(pending.value as String).getJSONObject(0).getString("id"))

    ring(alarm)
    val shown = notifications.getNotification("soon", CarryReminders.NOTIFICATION_ID)
    assertEquals("Call the plumber", shown.extras.getString("android.title"))
    // As of the reminder's time, both tasks' reminders are overdue.
    assertEquals(2, shown.number)
    assertEquals("carry://task/soon", shadowOf(shown.contentIntent).savedIntent.dataString)

    // Arming again and then removing checks that removal clears the alarm, the posted notification
    // and the stored entry alike.
    utils.scheduleNotification("soon", "Call", due.toString(), 0.0)
    utils.removeNotification("soon")
    assertEquals(emptyList<Any>(), alarmsFor(CarryReminders.ACTION))
    assertNull(notifications.getNotification("soon", CarryReminders.NOTIFICATION_ID))
    assertEquals("[]", ReactTestHost.Awaited().also(utils::getPendingReminders).value)
  }

  @Test
  fun anAlarmWhoseTaskWasDoneSinceIsNotPosted() {
    utils.scheduleNotification("soon", "Call", due.toString(), 0.0)
    CarryMainDb.exec(app, "UPDATE tasks SET completed = 1 WHERE id = 'soon'")

    ring(alarmsFor(CarryReminders.ACTION).single())
    assertNull(notifications.getNotification("soon", CarryReminders.NOTIFICATION_ID))
    // Firing for a completed task also drops its stored entry.
    assertEquals(emptyList<CarryReminders.Entry>(), CarryReminders.entries(app))
  }

  @Test
  fun anAlertLaterInTheCurrentMinuteFallsBackToTheReminderTime() {
    val now = 1_800_000_010_000L // ten seconds into a minute
    val time = Instant.ofEpochMilli(now + 7_200_000).toString()
    // The alert would fall twenty seconds from now, in the minute that has begun.
    assertTrue(CarryReminders.schedule(app, "soon", "Call", time, 7_200.0 - 20, now))
    // now plus 20 seconds is thirty seconds into the current minute, so flooring it lands ten
    // seconds in the past; the reminder time, a whole 120 minutes later, floors to now plus
    // 7,200,000 minus 10,000.
    assertEquals(now + 7_200_000 - 10_000, CarryReminders.entry(app, "soon")!!.fireAt)
  }

  @Test
  fun theDailySummaryIsArmedPostsTheCountsWhenEnabledAndReArms() {
    CarryMainDb.build(app,
      "tasks" to mapOf("id" to "carried", "dateString" to day(0), "completed" to 0, "createdDate" to "${day(-1)}T09:00:00"),
      "tasks" to mapOf("id" to "new", "dateString" to day(0), "completed" to 0, "createdDate" to "${day(0)}T09:00:00"),
    )
    utils.scheduleDailyNotification("daily", "1970-01-01T07:04:00.000Z")
    val first = alarmsFor(DailySummaryScheduler.SUMMARY_ACTION).single()

    ring(first)
    val posted = notifications.getNotification(DailySummaryScheduler.SUMMARY_NOTIFICATION_ID)
    // Four is the two seeded tasks plus these two, all dated today and open.
    assertEquals("4 tasks today", posted.extras.getString("android.title"))
    // ring cancelled the first alarm, so this one was armed anew by the receiver, and the test
    // expects the same trigger time.
    assertEquals(first.triggerAtTime, alarmsFor(DailySummaryScheduler.SUMMARY_ACTION).single().triggerAtTime)

    CarryMainDb.exec(app, "UPDATE settings SET dailyNotificationEnabled = 0")
    // With the setting off in the database, a refresh leaves no summary alarm.
    utils.refreshDailyNotification()
    assertEquals(emptyList<Any>(), alarmsFor(DailySummaryScheduler.SUMMARY_ACTION))
  }
}
