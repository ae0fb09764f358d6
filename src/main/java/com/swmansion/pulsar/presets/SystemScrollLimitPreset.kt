/*
 * Routes play() to scrollLimit() on the shared SystemViewBasedPresets through
 * playSystemOrFallback. Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemScrollLimitPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(listOf(0f, 0.65f, 0.85f))
    ),
    true
), Preset {
    override fun play() {
        // Wrapped in a lambda, so scrollLimit() is called only if playSystemOrFallback runs the
        // block.
        playSystemOrFallback { systemPresets.scrollLimit() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemScrollLimit"
    }
}
