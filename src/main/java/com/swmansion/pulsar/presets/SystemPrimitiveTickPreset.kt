/*
 * Routes play() to primitiveTick() on the shared SystemPrimitivePresets through
 * playSystemOrFallback. Player gets two empty point lists and a single triple.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemPrimitiveTickPreset(
    haptics: Pulsar,
    private val systemPresets: SystemPrimitivePresets
) : Player(
    haptics,
    PatternData(
        listOf(
            emptyList(),
            emptyList()
        ),
        listOf(listOf(0f, 0.65f, 1.0f))
    ),
    true
), Preset {
    override fun play() {
        playSystemOrFallback { systemPresets.primitiveTick() }
    }

    /**
     * The name sits on the companion, so callers can read SystemPrimitiveTickPreset.name without
     * building an instance.
     */
    companion object : PresetWithName {
        override val name: String = "SystemPrimitiveTick"
    }
}
