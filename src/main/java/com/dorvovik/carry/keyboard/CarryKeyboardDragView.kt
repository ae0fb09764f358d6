/*
 * Serves as an invisible anchor in the view tree that passes JS props and commands to a
 * CarryKeyboardDrag built around itself. On API 30 and up the drag exists; below that, every call
 * does nothing. begin runs only while the view is attached, since the drag reads the window's
 * insets, and detaching finishes any drag in progress.
 */
package com.dorvovik.carry.keyboard

import android.content.Context
import android.os.Build
import android.view.View

/**
 * The keyboard's bottom edge, kept in the hand.
 *
 * A host view for [CarryKeyboardDrag], driven by commands from JS.
 */
class CarryKeyboardDragView(context: Context) : View(context) {

    /** Below API 30 there is no IME insets animation to borrow. */
    private val drag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CarryKeyboardDrag(this) else null

    init {
        // Invisible to touch, focus and accessibility.
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setFallMs(ms: Int) {
        drag?.fallMs = ms
    }

    fun setReduceMotion(reduce: Boolean) {
        drag?.reduceMotion = reduce
    }

    fun begin() {
        if (isAttachedToWindow) drag?.begin()
    }

    fun moveTo(pulled: Double) {
        drag?.moveTo(pulled)
    }

    fun release(commit: Boolean, velocity: Double) {
        drag?.release(commit, velocity)
    }

    override fun onDetachedFromWindow() {
        // The drag is settled before the base class handles the detach.
        drag?.detached()
        super.onDetachedFromWindow()
    }
}
