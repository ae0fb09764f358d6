/*
 * Drives onFrame once per display frame: start posts this callback to the Choreographer, each
 * doFrame reposts itself before reporting the frame time, and stop removes the pending callback.
 */
package com.dorvovik.carry.daylist

import android.view.Choreographer

/**
 * The list clock: a Choreographer frame loop that hands each frame time to onFrame
 * for as long as it runs.
 */
internal class CarryDayListClock(private val onFrame: (frameTimeNanos: Long) -> Unit) : Choreographer.FrameCallback {
    var isRunning = false
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!isRunning) return
        // Reposting before onFrame lets a stop() called from inside onFrame remove the fresh
        // callback, so the loop ends cleanly.
        Choreographer.getInstance().postFrameCallback(this)
        onFrame(frameTimeNanos)
    }
}
