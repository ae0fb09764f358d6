/*
 * Routes play() to segmentFrequentTick() on the shared SystemViewBasedPresets through
 * playSystemOrFallback. Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

/**
 * The triple 0f, 0.12f, 0.9f is duplicated in SystemTextHandleMovePreset, so the two must be
 * edited separately to stay alike.
 */
class SystemSegmentFrequentTickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(listOf(0f, 0.12f, 0.9f))
    ),
    true
), Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.segmentFrequentTick() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemSegmentFrequentTick"
    }
}
