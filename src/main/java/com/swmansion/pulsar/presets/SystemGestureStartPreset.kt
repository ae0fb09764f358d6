/*
 * Plays the system gesture-start effect through SystemViewBasedPresets.gestureStart() inside
 * Player's playSystemOrFallback, and gives Player a PatternData of two empty point lists plus one
 * entry (0, 0.65, 0.85).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemGestureStartPreset(
  haptics: Pulsar,
  private val systemPresets: SystemViewBasedPresets
) : Player(
  haptics,
  PatternData(
    listOf(listOf(), listOf()),
    listOf(listOf(0f, 0.65f, 0.85f))
  ),
  true
), Preset {
  /**
   * As a PresetWithName, the companion exposes this name without constructing the preset.
   */
  companion object : PresetWithName {
    override val name = "SystemGestureStart"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.gestureStart()
    }
  }
}
