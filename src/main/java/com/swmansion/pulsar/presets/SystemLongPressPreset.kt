/*
 * Plays the system long-press effect via SystemViewBasedPresets.longPress() inside Player's
 * playSystemOrFallback, and builds Player with a PatternData of two empty point lists and one
 * entry (0, 0.9, 0.45).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemLongPressPreset(
  haptics: Pulsar,
  private val systemPresets: SystemViewBasedPresets
) : Player(
  haptics,
  PatternData(
    listOf(listOf(), listOf()),
    listOf(listOf(0f, 0.9f, 0.45f))
  ),
  true
), Preset {
  /**
   * The companion is a PresetWithName, so the name needs no instance.
   */
  companion object : PresetWithName {
    override val name = "SystemLongPress"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.longPress()
    }
  }
}
