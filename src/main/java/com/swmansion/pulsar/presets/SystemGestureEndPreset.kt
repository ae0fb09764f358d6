/*
 * Plays the system gesture-end effect via SystemViewBasedPresets.gestureEnd(), passed as a lambda
 * to Player's playSystemOrFallback; Player is also built with a PatternData holding two empty
 * point lists and one three-value entry.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemGestureEndPreset(
  haptics: Pulsar,
  private val systemPresets: SystemViewBasedPresets
) : Player(
  haptics,
  PatternData(
    listOf(listOf(), listOf()),
    listOf(listOf(0f, 0.2f, 0.9f))
  ),
  true
), Preset {
  /**
   * Making the companion a PresetWithName lets callers read this name without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemGestureEnd"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.gestureEnd()
    }
  }
}
