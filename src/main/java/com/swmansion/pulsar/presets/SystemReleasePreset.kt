/*
 * Plays release() from the shared SystemViewBasedPresets through playSystemOrFallback. Player gets
 * two empty point lists and two triples, the second starting at 120f.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

/**
 * Unlike the other view-based presets here, which pass one triple, this one passes two.
 */
class SystemReleasePreset(
    haptics: Pulsar,
    private val systemPresets: SystemViewBasedPresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(
            listOf(0.0f, 0.81f, 0.61f),
            listOf(120f, 0.7f, 0.35f)
        )
    ),
    true
), Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.release() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemRelease"
    }
}
