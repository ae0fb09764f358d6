/*
 * Holds a row's JSON and display flags and applies them to the underlying row view only when
 * commit is called. setRowJson stores a new string and marks it unread. Property assignments must
 * be followed by lookDidChange. commit parses at most once per new string, builds a Display, calls
 * configure and sets the spoken label. The parsed model kept in shown is also read by the
 * accessibility delegate, which sets the node's role, selection, expand or collapse action, or
 * heading.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Row view driven by a raw JSON string. The JSON is parsed lazily in [commit], so repeated updates
 * only cost the last parse. `fontScale`/`dragEnabled` and the other flags are plain properties read
 * by [commit].
 */
class CarryDayRowHostView(context: Context) : CarryDayRowView(context) {
    val palette = CarryDayRowPalette()
    var fontScale: Float = 1f
    var dragEnabled: Boolean = false
    var editing: Boolean = false
    var trailingBadge: Boolean = false
    var trailingFill: Boolean = false

    private var json: String? = null
    /**
     * Starts true, so a commit before any setRowJson skips parsing and shown stays null.
     */
    private var jsonRead = true
    private var shown: CarryDayRowModel? = null
    /** Non-JSON state changed since the last commit; starts true so the first commit applies. */
    private var lookChanged = true

    fun setRowJson(next: String?) {
        // An identical string, including null after null, leaves jsonRead untouched, so no reparse
        // happens.
        if (next == json) return
        json = next
        jsonRead = false
    }

    /** Call after any non-JSON property assignment, before [commit]. */
    fun lookDidChange() { lookChanged = true }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Before a model has been parsed, or when the JSON is null, the node keeps its
                // default info.
                val row = shown ?: return
                describe(row, info)
            }
        })
    }

    /** Parse if stale, then apply model and display to the view. */
    fun commit() {
        // This returns early when neither the JSON nor any display property has changed since the
        // last commit.
        if (jsonRead && !lookChanged) return
        if (!jsonRead) {
            jsonRead = true
            // A null string gives a null model, and configure then receives null.
            shown = json?.let(CarryDayRowModel::parseRow)
        }
        lookChanged = false
        // A zero, negative or NaN fontScale falls back to 1. For example, 0 becomes 1, while 1.3
        // stays 1.3.
        val display = Display(if (fontScale > 0f) fontScale else 1f, dragEnabled, trailingBadge, trailingFill)
        configure(shown, palette, display, editing)
        // With no model, the content description is cleared to null.
        contentDescription = shown?.let { spokenLabel(it, display) }
    }

    companion object {
        fun describe(row: CarryDayRowModel, info: AccessibilityNodeInfoCompat) {
            when (row.kind) {
                CarryDayRowModel.Kind.TASK -> {
                    info.className = Button::class.java.name
                    // A completed task is reported as selected.
                    info.isSelected = row.completed
                }
                CarryDayRowModel.Kind.NOTE -> info.className = Button::class.java.name
                CarryDayRowModel.Kind.TOGGLE -> {
                    info.className = Button::class.java.name
                    // This advertises collapse when the row is open and expand when it is closed.
                    info.addAction(
                        if (row.open) AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE
                        else AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND,
                    )
                }
                // A bookmark is marked as a heading and keeps its default class name.
                CarryDayRowModel.Kind.BOOKMARK -> info.isHeading = true
            }
        }
    }
}
