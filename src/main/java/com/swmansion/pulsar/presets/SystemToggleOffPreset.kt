/*
 * Routes play() to toggleOff() on the shared SystemViewBasedPresets through playSystemOrFallback.
 * Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

/**
 * systemPresets is private and read only inside play(); Player itself receives only haptics, the
 * pattern and the flag.
 */
class SystemToggleOffPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(listOf(0f, 0.2f, 0.4f))
    ),
    true
), Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.toggleOff() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemToggleOff"
    }
}
