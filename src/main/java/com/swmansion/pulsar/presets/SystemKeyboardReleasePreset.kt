/*
 * Plays the system keyboard-release effect via SystemViewBasedPresets.keyboardRelease() inside
 * Player's playSystemOrFallback, and gives Player a PatternData of two empty point lists and one
 * entry (0, 0.2, 0.9).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemKeyboardReleasePreset(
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
   * The companion is a PresetWithName, so this name is reachable without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemKeyboardRelease"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.keyboardRelease()
    }
  }
}
