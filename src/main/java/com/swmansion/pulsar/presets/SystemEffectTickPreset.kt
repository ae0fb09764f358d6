/*
 * Plays the tick effect from SystemEffectPresets. On a false result it falls back to the single
 * vibration entry (0, 0.2, 0.9) passed to Player.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemEffectTickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemEffectPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern = listOf(listOf(0f, 0.2f, 0.9f)),
        ),
        audioOnly = true,
    ),
    Preset {
    /**
     * Audio plays first on every call, and the vibration plays only on the fallback path.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.effectTick() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemEffectTick"
    }
}
