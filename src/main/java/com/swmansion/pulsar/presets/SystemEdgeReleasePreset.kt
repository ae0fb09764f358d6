/*
 * Tries the edge-release primitive from SystemViewBasedPresets. On a false result it plays the
 * one-entry vibration (0, 0.65, 0.85), always after the pattern's audio.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemEdgeReleasePreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern = listOf(listOf(0f, 0.65f, 0.85f)),
        ),
        audioOnly = true,
    ),
    Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.edgeRelease() }
    }

    /**
     * The companion implements PresetWithName, so this name can be read from the class itself.
     */
    companion object : PresetWithName {
        override val name: String = "SystemEdgeRelease"
    }
}
