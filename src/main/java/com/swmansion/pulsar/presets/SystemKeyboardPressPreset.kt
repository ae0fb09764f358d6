/*
 * Plays the system keyboard-press effect via SystemViewBasedPresets.keyboardPress() inside
 * Player's playSystemOrFallback, handing Player a PatternData with two empty point lists and one
 * entry (0, 0.65, 0.85).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemKeyboardPressPreset(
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
   * The companion is a PresetWithName, so the name is readable without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemKeyboardPress"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.keyboardPress()
    }
  }
}
