/*
 * Checks that day-change broadcasts wait until JS sets up its listeners. Two edges sent before
 * then leave a single event, the latest one, named by its intent action. After invalidate, a
 * further broadcast adds no event.
 */
package com.dorvovik.carry

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCarryEventEmitterTest {

  @Test
  fun aDayChangeReachesJsOnceItListensAndTheLatestEdgeWaitsUntilThen() {
    val js = ReactTestHost(NativeCarryEventEmitterPackage())
    val emitter = js.module<NativeCarryEventEmitterModule>("NativeCarryEventEmitter")
    js.idle()
    val dayChanges = { js.events.filter { it.first == "onDayChanged" }.map { it.second } }

    js.activity.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
    js.activity.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
    js.idle()
    assertEquals(emptyList<Any?>(), dayChanges())

    emitter.setListenersSetup()
    js.idle()
    // Only the timezone change, the later of the two broadcasts, is delivered.
    assertEquals(listOf<Any?>(Intent.ACTION_TIMEZONE_CHANGED), dayChanges())

    emitter.invalidate()
    js.idle()
    js.activity.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
    js.idle()
    assertEquals(1, dayChanges().size)
  }
}
