/*
 * The app's system presets, made by name through the served Pulsar's own presets and played on
 * the started MainActivity: the view's system haptic, the fallback pattern on the vibrator when
 * the system one is missing, and nothing after the system one when it played.
 */
package com.swmansion.pulsar.presets

import android.Manifest
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import com.dorvovik.carry.MainActivity
import com.swmansion.pulsar.Pulsar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class SystemPresetsTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))

  // VIBRATE is granted at install on a phone; Robolectric grants nothing by itself.
  private fun play(name: String) {
    shadowOf(activity.application).grantPermissions(Manifest.permission.VIBRATE)
    Pulsar(activity).getPresets().getByName(name)!!.play()
  }

  @Test
  fun systemPresetPlaysItsHapticOnTheActivityView() {
    play("SystemCalendarDate")
    assertEquals(HapticFeedbackConstants.CALENDAR_DATE, shadowOf(activity.window.decorView).lastHapticFeedbackPerformed())
  }

  @Test
  fun missingSystemPrimitivePlaysTheParsedFallbackOnTheVibrator() {
    // Robolectric's vibrator supports no primitives: the fallback's one entry plays as one pulse.
    play("SystemPrimitiveClick")
    assertTrue(vibrator.isVibrating)
    assertEquals(listOf(0L), vibrator.pattern.toList().dropLast(1))
  }

  @Test
  fun audioOnlyPresetAddsNoVibrationOnceTheSystemPrimitivePlayed() {
    vibrator.setSupportedPrimitives(listOf(VibrationEffect.Composition.PRIMITIVE_CLICK))
    play("SystemPrimitiveClick")
    // A fallback pulse after it would have replaced the click on the vibrator.
    assertEquals(
      listOf(ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 0)),
      vibrator.primitiveSegmentsInPrimitiveEffects,
    )
  }
}
