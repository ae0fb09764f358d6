/*
 * Routes play() to virtualKey() on the shared SystemViewBasedPresets through playSystemOrFallback.
 * Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

/**
 * The triple is identical to those in SystemScrollItemFocusPreset and SystemScrollLimitPreset.
 */
class SystemVirtualKeyPreset(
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
        playSystemOrFallback { systemPresets.virtualKey() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemVirtualKey"
    }
}
