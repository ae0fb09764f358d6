/*
 * Bridges day-change callbacks from CarryDayWatch to JS events. alive and listening are written
 * only inside blocks posted to the main looper, so their order follows the main queue. init posts
 * the watch start, setListenersSetup posts the switch to listening, and invalidate posts the stop.
 * The contract and keyboard getters return fixed strings.
 */
package com.dorvovik.carry

import android.os.Handler
import android.os.Looper
import com.carry.turbomodules.NativeCarryEventEmitterSpec
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Tells JS when the day rolls over ([emitOnDayChanged]), as seen by [CarryDayWatch].
 * Edges seen before JS listens are held and replayed on [setListenersSetup].
 * [invalidate] stops the watch with the bridge.
 */
class NativeCarryEventEmitterModule(reactContext: ReactApplicationContext) :
    NativeCarryEventEmitterSpec(reactContext) {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Cleared in invalidate's posted block. Posted blocks and dayChanged check it, so no edge is
     * emitted or held after invalidation.
     */
    private var alive = true

    /** Constructed here, started on the main looper (see init). */
    private val watch = CarryDayWatch(reactContext.applicationContext, main, onChange = { trigger -> dayChanged(trigger) })
    /** The bridge is listening (JS is mounted). Edges before this are held, not fired. */
    private var listening = false
    /** The most recent edge observed while not listening, replayed on attach. One slot, not a queue:
     *  the last edge speaks for any earlier ones. */
    private var held: String? = null

    init {
        // Start the watch on the main thread, unless the module died first.
        main.post { if (alive) watch.start() }
    }

    private fun dayChanged(trigger: String) {
        if (!alive) return
        // Two edges arriving before JS listens leave only the second in held.
        if (listening) emitDayChanged(trigger) else held = trigger
    }

    private fun emitDayChanged(trigger: String) {
        // When no JS emitter callback is attached, the edge is dropped rather than held.
        if (mEventEmitterCallback == null) return
        emitOnDayChanged(trigger)
    }

    /** JS has set up its listeners: mark listening, then replay the held edge, if any. */
    override fun setListenersSetup() {
        main.post {
            if (!alive) return@post
            listening = true
            // held is cleared before emitting, so a replayed edge fires once.
            held?.let { held = null; emitDayChanged(it) }
        }
    }

    override fun getComposerFieldContract(): String = "2"

    override fun getNoteEditorContract(): String = NOTE_EDITOR_CONTRACT

    override fun getKeyboardKind(): String = ""

    override fun getKeyboardKindProbe(): String = "{}"

    override fun invalidate() {
        // The bridge dies: the watch stops with it.
        main.post {
            alive = false
            watch.stop()
        }
        super.invalidate()
    }

    private companion object {
        const val NOTE_EDITOR_CONTRACT = "2"
    }
}
