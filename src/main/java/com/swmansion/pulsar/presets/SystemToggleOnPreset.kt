/*
 * Routes play() to toggleOn() on the shared SystemViewBasedPresets through playSystemOrFallback.
 * Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemToggleOnPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(listOf(0f, 0.5f, 0.9f))
    ),
    true
), Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.toggleOn() }
    }

    companion object : PresetWithName {
        /**
         * The name differs from SystemToggleOffPreset's only in its last word, and the two triples
         * differ as well.
         */
        override val name: String = "SystemToggleOn"
    }
}
