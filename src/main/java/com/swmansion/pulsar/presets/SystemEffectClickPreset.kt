/*
 * Plays the click effect from SystemEffectPresets rather than the view-based source. It falls back
 * to the vibration (0, 0.65, 0.85) when that call returns false.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemEffectClickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemEffectPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern = listOf(listOf(0f, 0.65f, 0.85f)),
        ),
        audioOnly = true,
    ),
    Preset {
    /**
     * Replaces the audio-only play, so the fallback decides whether the vibration runs.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.effectClick() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemEffectClick"
    }
}
