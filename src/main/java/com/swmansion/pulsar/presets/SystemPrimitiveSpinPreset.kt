/*
 * Plays the spin primitive via SystemPrimitivePresets.primitiveSpin() inside Player's
 * playSystemOrFallback, giving Player two three-point lists and no three-value entries.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemPrimitiveSpinPreset(
  haptics: Pulsar,
  private val systemPresets: SystemPrimitivePresets
) : Player(
  haptics,
  PatternData(
    listOf(
      listOf(
        listOf(0f, 0f),
        listOf(75f, 0.5f),
        listOf(150f, 0f)
      ),
      listOf(
        listOf(0f, 0.33f),
        listOf(75f, 0.17f),
        listOf(150f, 0.25f)
      )
    ),
    listOf()
  ),
  true
), Preset {
  /**
   * The companion is a PresetWithName, exposing this name without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemPrimitiveSpin"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.primitiveSpin()
    }
  }
}
