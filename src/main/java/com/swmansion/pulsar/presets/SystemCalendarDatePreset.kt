/*
 * Plays the calendar-date system haptic from SystemViewBasedPresets. If that call returns false,
 * it plays the one-entry parametric vibration given to Player instead, after the pattern's audio.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemCalendarDatePreset(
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
     * Replaces the audio-only play from Player, so the vibration still runs whenever the system
     * primitive is unavailable.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.calendarDate() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemCalendarDate"
    }
}
