/*
 * Plays the drag-start system haptic from SystemViewBasedPresets. When that call returns false,
 * the parametric vibration (0, 0.9, 0.45) set up in the Player constructor plays instead.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemDragStartPreset(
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
     * Audio plays first, and the vibration plays only when dragStart() reports failure.
     */
    override fun play() {
        playSystemOrFallback { systemPresets.dragStart() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemDragStart"
    }
}
