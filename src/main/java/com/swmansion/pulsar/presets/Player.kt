/*
 * Holds one pattern, parsed once when the player is built, and plays it through the composer taken
 * from the Pulsar instance. play() sends it to play() or playAudioOnly() depending on audioOnly.
 * Subclasses can instead use playSystemOrFallback, which always plays the audio and plays the
 * parametric vibration only if the system primitive did not play.
 */
package com.swmansion.pulsar.presets

import com.swmansion.pulsar.Pulsar
import com.swmansion.pulsar.composers.PatternComposer
import com.swmansion.pulsar.types.PatternData

/**
 * Base class for playing patterns.
 *
 * @param haptics The Haptics instance to use for playing the pattern.
 * @param pattern The pattern to play.
 * @param audioOnly A flag indicating whether to play only audio (default: false).
 */
open class Player(haptics: Pulsar, pattern: PatternData, private val audioOnly: Boolean = false) {
    private val composer: PatternComposer

    init {
        composer = haptics.getPatternComposer()
        // Parsing happens only here, so every play call below replays this same pattern.
        composer.parsePattern(pattern)
    }

    /**
     * Plays the pattern.
     * If audioOnly is true, it plays only the audio component.
     */
    open fun play() {
        if (audioOnly) {
            composer.playAudioOnly()
        } else {
            composer.play()
        }
    }

    /**
     * Plays a system-provided haptic primitive, falling back to the preset's parametric vibration.
     *
     * @param systemPlay Returns true when a native system primitive was played.
     */
    protected fun playSystemOrFallback(systemPlay: () -> Boolean) {
        // The audio plays once either way: with the system primitive on its own, or as part of
        // the fallback's full pattern.
        if (!systemPlay()) {
            composer.play()
        } else {
            composer.playAudioOnly()
        }
    }
}
