/*
 * Plays the context-click system haptic through SystemViewBasedPresets. It falls back to the
 * parametric vibration (0, 0.2, 0.9) only when that call reports that nothing was played.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemContextClickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern = listOf(listOf(0f, 0.2f, 0.9f)),
        ),
        audioOnly = true,
    ),
    Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.contextClick() }
    }

    /**
     * Because the companion implements PresetWithName, the name can be read from the class without
     * building an instance.
     */
    companion object : PresetWithName {
        override val name: String = "SystemContextClick"
    }
}
