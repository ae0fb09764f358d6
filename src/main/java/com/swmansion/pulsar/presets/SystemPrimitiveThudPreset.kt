/*
 * Plays the primitiveThud() effect from the shared SystemPrimitivePresets through Player's
 * playSystemOrFallback. It gives Player a fixed pattern of two point lists, each holding two
 * pairs, and an empty list of triples.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.types.PatternData
import com.swmansion.pulsar.types.Preset
import com.swmansion.pulsar.types.PresetWithName

class SystemPrimitiveThudPreset(
    haptics: Pulsar,
    private val systemPresets: SystemPrimitivePresets
) : Player(
    haptics,
    PatternData(
        listOf(
            listOf(
                listOf(0.0f, 0.2f),
                listOf(300f, 0f)
            ),
            listOf(
                listOf(0f, 0.25f),
                listOf(300f, 0.17f)
            )
        ),
        emptyList()
    ),
    true
), Preset {
    override fun play() {
        // The call sits inside a lambda, so primitiveThud() runs only when playSystemOrFallback
        // invokes the block, not when play() is entered.
        playSystemOrFallback { systemPresets.primitiveThud() }
    }

    companion object : PresetWithName {
        override val name: String = "SystemPrimitiveThud"
    }
}
