/*
 * Plays the double-click effect from SystemEffectPresets. It is the only preset here whose
 * fallback pattern holds two vibration entries instead of one, and that pattern plays only when
 * the system call returns false.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemEffectDoubleClickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemEffectPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern =
                listOf(
                    listOf(0f, 0.81f, 0.61f),
                    listOf(120f, 0.7f, 0.35f),
                ),
        ),
        audioOnly = true,
    ),
    Preset {
    /**
     * The pattern's audio plays before effectDoubleClick() is tried, on every call.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.effectDoubleClick() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemEffectDoubleClick"
    }
}
