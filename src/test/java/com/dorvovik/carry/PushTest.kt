package com.dorvovik.carry

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.facebook.react.defaults.DefaultReactHost
import com.google.firebase.messaging.FirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class PushTest {
  @Before
  fun start() {
    ShadowChoreographer.setPaused(true)
    // Cleared so each test's ReactTestHost starts from a new host.
    DefaultReactHost::class.java.getDeclaredField("sReactHost").apply { isAccessible = true }.set(null, null)
    PushDeepLink.resetHeldForTests()
  }

  /** Play services hands the service a push or a token. */
  private fun deliver(intent: Intent) =
    Robolectric.buildService(CarryFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

  /**
   * The gcm.notification keys form the message's notification part; type and taskId are data
   * fields the app reads.
   */
  private fun push(type: String, taskId: String) = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(Bundle().apply {
    putString("google.message_id", "m-$taskId")
    putString("gcm.notification.title", "Bo assigned you a task")
    putString("gcm.notification.body", "Water the plants")
    putString("type", type)
    putString("taskId", taskId)
  })

  @Test
  fun theTokenReachesJsWhenNewAndWhenAskedFor() {
    val js = ReactTestHost(NativeUtilsPackage())
    val app = js.activity.application as MainApplication
    val heard = mutableListOf<Pair<String, Any?>>()
    // The listener is set on the app's own host context, the one the service emits through.
    app.reactHost.currentReactContext!!.setJSEventListener { name, payload -> heard += name to payload }

    deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1"))
    assertEquals(listOf<Pair<String, Any?>>("pushTokenRefreshed" to "tok-1"), heard)

    val token = ReactTestHost.Awaited().also(js.module<NativeUtilsModule>("NativeCarryUtils")::getDevicePushToken)
    // A frame passes: the window's drawing holds back other main-thread work until then.
    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    // The token is checked only for form: 64 lowercase hex characters.
    assertTrue(token.value.toString().matches(Regex("[0-9a-f]{64}")))
  }

  @Test
  fun aPushGoesToJsWhileItListensAndElseToANotificationThatOpensTheTask() {
    val js = ReactTestHost(NativeUtilsPackage())
    val utils = js.module<NativeUtilsModule>("NativeCarryUtils")
    // Tells the module that JS handles arrivals, so a foreground push is emitted as an event, as
    // the next lines assert.
    utils.setNotificationArrivalsHandled(true)

    deliver(push("task_assigned", "t1"))
    val arrived = JSONObject(js.events.single { it.first == "onNotificationArrived" }.second as String)
    assertEquals("t1", arrived.getJSONObject("data").getString("taskId"))

    // Pausing the host turns the next push into a shown notification.
    js.host.onHostPause(js.activity)
    deliver(push("task_assigned", "t2"))
    val shown = shadowOf(js.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals(PushDeepLink.CHANNEL_ID, shown.channelId)
    val tap = shadowOf(shown.contentIntent).savedIntent
    assertEquals("carry://task/t2", tap.dataString)

    // The tap reaches the running activity; JS takes the link once.
    js.controller.newIntent(tap)
    // A second take gives an empty string: the link is held for one take.
    assertEquals("carry://task/t2", utils.takePendingNotificationLink())
    assertEquals("", utils.takePendingNotificationLink())
  }
}
