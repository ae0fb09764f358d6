/*
 * Routes play() to scrollItemFocus() on the shared SystemViewBasedPresets through
 * playSystemOrFallback. Player gets two empty point lists and one triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

/**
 * The triple 0f, 0.65f, 0.85f also appears in SystemScrollLimitPreset and SystemVirtualKeyPreset,
 * so editing it here leaves those two unchanged.
 */
class SystemScrollItemFocusPreset(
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
        playSystemOrFallback { systemPresets.scrollItemFocus() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemScrollItemFocus"
    }
}
