/*
 * Plays the click primitive through SystemPrimitivePresets.primitiveClick() inside Player's
 * playSystemOrFallback, unlike the view-based presets, and gives Player a PatternData with two
 * empty point lists and one entry (0, 0.9, 0.5).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemPrimitiveClickPreset(
  haptics: Pulsar,
  private val systemPresets: SystemPrimitivePresets
) : Player(
  haptics,
  PatternData(
    listOf(listOf(), listOf()),
    listOf(listOf(0f, 0.9f, 0.5f))
  ),
  true
), Preset {
  /**
   * The companion is a PresetWithName, exposing this name without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemPrimitiveClick"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.primitiveClick()
    }
  }
}
