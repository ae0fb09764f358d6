/*
 * Plays the slow-rise primitive via SystemPrimitivePresets.primitiveSlowRise() inside Player's
 * playSystemOrFallback; Player gets two point lists and no three-value entries.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemPrimitiveSlowRisePreset(
  haptics: Pulsar,
  private val systemPresets: SystemPrimitivePresets
) : Player(
  haptics,
  PatternData(
    listOf(
      listOf(listOf(0f, 0f), listOf(500f, 0.5f), listOf(505f, 0f)),
      listOf(listOf(0f, 0.25f), listOf(500f, 0.33f))
    ),
    listOf()
  ),
  true
), Preset {
  /**
   * The companion is a PresetWithName, so the name needs no instance.
   */
  companion object : PresetWithName {
    override val name = "SystemPrimitiveSlowRise"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.primitiveSlowRise()
    }
  }
}
