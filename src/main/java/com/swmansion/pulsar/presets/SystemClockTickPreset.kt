/*
 * Plays the clock-tick system haptic from SystemViewBasedPresets. When that returns false, the
 * one-entry vibration (0, 0.12, 0.9) parsed at construction plays instead, after the audio part.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemClockTickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets,
) : Player(
        haptics,
        PatternData(
            rawContinuousPattern = listOf(listOf(), listOf()),
            rawDiscretePattern = listOf(listOf(0f, 0.12f, 0.9f)),
        ),
        audioOnly = true,
    ),
    Preset {
    /**
     * Audio always plays first; the parametric vibration plays only on the fallback path.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.clockTick() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemClockTick"
    }
}
