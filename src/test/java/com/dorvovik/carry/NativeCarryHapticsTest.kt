/*
 * Plays haptic effects through the module and reads the last feedback constant performed by the
 * activity's decor view. A named effect maps to one constant, while an unknown name leaves the
 * last one unchanged. playBeats fires its first effect at once and the next one at the given
 * offset in ms.
 */
package com.dorvovik.carry

import android.view.HapticFeedbackConstants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeCarryHapticsTest {

  @Test
  fun effectsReachTheActivityWindowAtTheirBeats() {
    val js = ReactTestHost(NativeCarryHapticsPackage())
    val haptics = js.module<NativeCarryHapticsModule>("NativeCarryHaptics")
    val decor = shadowOf(js.activity.window.decorView)

    haptics.play("selection")
    js.idle()
    assertEquals(HapticFeedbackConstants.CLOCK_TICK, decor.lastHapticFeedbackPerformed())

    haptics.play("no-such-effect")
    // Three effects with two beats: the asserts cover heavy at 0 ms, seen as LONG_PRESS, and light
    // at 80 ms, seen as CONTEXT_CLICK.
    haptics.playBeats(ReactTestHost.array(listOf("heavy", "light", "medium")), ReactTestHost.array(listOf(0, 80)))
    js.idle()
    assertEquals(HapticFeedbackConstants.LONG_PRESS, decor.lastHapticFeedbackPerformed())
    // Advancing the main looper by 80 ms reaches the second beat.
    ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS)
    assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, decor.lastHapticFeedbackPerformed())
  }
}
