/*
 * Adds a takesFingerScroll extension that reads or sets finger scrolling, through scrollEnabled on
 * a ReactScrollView and through fingerScrolls on a FingerScrollSwitch.
 */
package com.dorvovik.carry.daylist

import android.view.ViewGroup
import com.facebook.react.views.scroll.ReactScrollView

/** Whether this scroller takes finger scrolls; null when it is neither a ReactScrollView nor a FingerScrollSwitch. */
var ViewGroup.takesFingerScroll: Boolean?
    get() = when (this) {
        is ReactScrollView -> scrollEnabled
        is FingerScrollSwitch -> fingerScrolls
        else -> null
    }
    set(value) {
        // Assigning null leaves the scroller untouched, and any other ViewGroup type ignores the
        // value.
        if (value == null) return
        when (this) {
            is ReactScrollView -> scrollEnabled = value
            is FingerScrollSwitch -> fingerScrolls = value
        }
    }
