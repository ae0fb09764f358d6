/*
 * Tries the confirm primitive from SystemViewBasedPresets and, when it returns false, plays the
 * single-entry vibration (0, 0.65, 0.85) that was parsed when the preset was built.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemConfirmPreset(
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
    /**
     * audioOnly = true has no effect here because this override never calls Player.play().
     */
    override fun play() {
        playSystemOrFallback { systemPresets.confirm() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemConfirm"
    }
}
