/*
 * Plays the system keyboard-tap effect through SystemViewBasedPresets.keyboardTap() inside
 * Player's playSystemOrFallback, giving Player a PatternData with two empty point lists and one
 * entry (0, 0.65, 0.85).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemKeyboardTapPreset(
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
   * As a PresetWithName, the companion exposes this name without any instance.
   */
  companion object : PresetWithName {
    override val name = "SystemKeyboardTap"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.keyboardTap()
    }
  }
}
