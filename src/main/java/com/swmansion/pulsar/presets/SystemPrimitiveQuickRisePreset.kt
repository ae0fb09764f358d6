/*
 * Plays the quick-rise primitive via SystemPrimitivePresets.primitiveQuickRise() inside Player's
 * playSystemOrFallback; Player gets two point lists and no three-value entries.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemPrimitiveQuickRisePreset(
  haptics: Pulsar,
  private val systemPresets: SystemPrimitivePresets
) : Player(
  haptics,
  PatternData(
    listOf(
      listOf(listOf(0f, 0f), listOf(150f, 0.5f), listOf(155f, 0f)),
      listOf(listOf(0f, 0.25f), listOf(150f, 0.33f))
    ),
    listOf()
  ),
  true
), Preset {
  /**
   * As a PresetWithName, the companion exposes this name without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemPrimitiveQuickRise"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.primitiveQuickRise()
    }
  }
}
