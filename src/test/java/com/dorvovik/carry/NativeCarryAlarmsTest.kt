/*
 * Drives the exact alarm module through a test React host. The access state follows the shadow
 * alarm manager's permission, and the one-time ask answers true only on its first take. Opening
 * the settings sends the host activity to the system page for this package.
 */
package com.dorvovik.carry

import android.provider.Settings
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class NativeCarryAlarmsTest {

  @Test
  fun exactAlarmAccessTheOneTimeAskAndTheSettingsPage() {
    ShadowChoreographer.setPaused(true)
    val js = ReactTestHost(NativeCarryAlarmsPackage())
    val alarms = js.module<NativeCarryAlarmsModule>("NativeCarryAlarms")
    // Runs one promise-taking call and returns what its promise settled with.
    val answer = { call: (Promise) -> Unit -> ReactTestHost.Awaited().also(call).value }

    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals("denied", answer(alarms::getExactAlarmAccess))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals("granted", answer(alarms::getExactAlarmAccess))
    // True then false: the first take spends the ask.
    assertEquals(true, answer(alarms::takeExactAlarmAsk))
    assertEquals(false, answer(alarms::takeExactAlarmAsk))

    alarms.openExactAlarmSettings()
    val page = shadowOf(js.activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.action)
    // The page is scoped to this app by a package: URI.
    assertEquals("package:${js.activity.packageName}", page.dataString)
  }
}
