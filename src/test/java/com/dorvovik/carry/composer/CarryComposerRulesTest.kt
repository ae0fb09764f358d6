/*
 * The composer's rules on their own: the placeholder roll's shared prefix, direction and turn-back,
 * and the field geometry's scale cap, line count, scroll margin and bottom padding.
 */
package com.dorvovik.carry.composer

import android.text.StaticLayout
import android.text.TextPaint
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarryComposerRulesTest {
  private val roll = CarryComposerPlaceholderRoll(
    { text, _, _ -> StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 300).build() },
    {},
  )

  init {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
  }

  @Test
  fun onlyATrulySharedPrefixStandsStill() {
    roll.roll("Add milk", "Add eggs", 1, 6, 20f, false)
    assertEquals("", roll.probe()!!.standing)
    assertEquals("Add milk", roll.probe()!!.leaving.single().text)

    roll.stop()
    roll.roll("Add milk", "Add eggs", 1, 4, 20f, false)
    assertEquals("Add ", roll.probe()!!.standing)
    assertEquals("eggs", roll.probe()!!.coming!!.text)
  }

  @Test
  fun aNegativeRollComesFromAboveAndLeavesBelow() {
    roll.roll("Add a task", "Add a note", -1, 6, 20f, false)
    assertEquals(-20f, roll.probe()!!.coming!!.y)
    ShadowLooper.idleMainLooper(48, TimeUnit.MILLISECONDS)
    val frame = roll.probe()!!
    assertTrue(frame.leaving.single().y > 0f && frame.coming!!.y < 0f)
  }

  @Test
  fun rollingBackMidWayTurnsTheLeavingTailAround() {
    roll.roll("Add a task", "Add a note", 1, 6, 20f, false)
    ShadowLooper.idleMainLooper(48, TimeUnit.MILLISECONDS)
    val before = roll.probe()!!.leaving.single()

    roll.roll("Add a note", "Add a task", 1, 6, 20f, false)
    val after = roll.probe()!!
    // the same "task" piece comes back from where it is, not a new one from below
    assertEquals("task" to before.y, after.coming!!.text to after.coming!!.y)
    assertEquals(listOf("note"), after.leaving.map { it.text })
  }

  @Test
  fun geometryCapsTheScaleCountsLinesAndFitsTheBottomPadding() {
    with(CarryComposerFieldGeometry) {
      assertEquals(1.3f, fieldFontScale(2f))
      assertEquals(1f, fieldFontScale(0f))
      assertEquals(3, fieldLines(50f, 20f))
      assertEquals(1, fieldLines(5f, 20f))
      assertEquals(1, fieldLines(40f, 0f))
      // half a pixel of rounding is no overflow
      assertEquals(false, fieldScrolls(110.5f, 4))
      assertEquals(true, fieldScrolls(111f, 4))
      // density 2: top padding 30, four line boxes of 40
      assertEquals(10, bottomPaddingPixels(200, 2f, 1f, 4))
      assertEquals(30, bottomPaddingPixels(1000, 2f, 1f, 4))
      assertEquals(0, bottomPaddingPixels(150, 2f, 1f, 4))
      assertEquals(30, bottomPaddingPixels(0, 2f, 1f, 4))
      // at scale 1.3 four lines scroll, so the full padding holds
      assertEquals(30, bottomPaddingPixels(200, 2f, 1.3f, 4))
    }
  }
}
