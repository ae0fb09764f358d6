/*
 * Plays the drag-crossing primitive from SystemViewBasedPresets. It plays the audio first, then
 * the one-entry vibration (0, 0.2, 0.9) only if the system call returns false.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemDragCrossingPreset(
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
    /**
     * The system lambda runs on every call, so it is queried each time the preset plays.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.dragCrossing() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemDragCrossing"
    }
}
