/*
 * Plays the heavy-click effect from SystemEffectPresets. When it returns false, the one-entry
 * vibration (0, 0.9, 0.45) parsed at construction plays after the audio.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemEffectHeavyClickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemEffectPresets,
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
     * The vibration plays only when effectHeavyClick() reports that no system effect was played.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.effectHeavyClick() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemEffectHeavyClick"
    }
}
