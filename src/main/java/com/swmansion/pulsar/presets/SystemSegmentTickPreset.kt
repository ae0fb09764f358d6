/*
 * Routes play() to segmentTick() on the shared SystemViewBasedPresets through
 * playSystemOrFallback. Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemSegmentTickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(listOf(0f, 0.2f, 0.9f))
    ),
    true
), Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.segmentTick() }
    }

    /**
     * The name is held on the companion, so it can be read as SystemSegmentTickPreset.name without
     * an instance.
     */
    companion object : PresetWithName {
        override val name: String = "SystemSegmentTick"
    }
}
