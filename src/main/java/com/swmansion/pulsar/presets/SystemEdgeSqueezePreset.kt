/*
 * Plays the edge-squeeze system haptic from SystemViewBasedPresets. If it returns false, the
 * parametric vibration (0, 0.9, 0.45) parsed at construction runs in its place.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemEdgeSqueezePreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern = listOf(listOf(0f, 0.9f, 0.45f)),
        ),
        audioOnly = true,
    ),
    Preset {
    /**
     * Audio always plays; the vibration plays only when edgeSqueeze() returns false.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.edgeSqueeze() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemEdgeSqueeze"
    }
}
