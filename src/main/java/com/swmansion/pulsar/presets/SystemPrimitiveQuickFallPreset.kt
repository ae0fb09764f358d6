/*
 * Plays the quick-fall primitive via SystemPrimitivePresets.primitiveQuickFall() inside Player's
 * playSystemOrFallback; Player instead gets two point lists and no three-value entries.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemPrimitiveQuickFallPreset(
  haptics: Pulsar,
  private val systemPresets: SystemPrimitivePresets
) : Player(
  haptics,
  PatternData(
    listOf(
      listOf(listOf(0f, 0.65f), listOf(100f, 0f)),
      listOf(listOf(0f, 1f), listOf(100f, 0.5f))
    ),
    listOf()
  ),
  true
), Preset {
  /**
   * The companion is a PresetWithName, exposing the name without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemPrimitiveQuickFall"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.primitiveQuickFall()
    }
  }
}
