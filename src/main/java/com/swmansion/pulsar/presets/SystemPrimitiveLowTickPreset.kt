/*
 * Plays the low-tick primitive via SystemPrimitivePresets.primitiveLowTick() inside Player's
 * playSystemOrFallback, and gives Player a PatternData of two empty point lists and one entry (0,
 * 0.2, 0.3).
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

internal class SystemPrimitiveLowTickPreset(
  haptics: Pulsar,
  private val systemPresets: SystemPrimitivePresets
) : Player(
  haptics,
  PatternData(
    listOf(listOf(), listOf()),
    listOf(listOf(0f, 0.2f, 0.3f))
  ),
  true
), Preset {
  /**
   * The companion is a PresetWithName, so the name is readable without an instance.
   */
  companion object : PresetWithName {
    override val name = "SystemPrimitiveLowTick"
  }

  override fun play() {
    playSystemOrFallback {
      systemPresets.primitiveLowTick()
    }
  }
}
