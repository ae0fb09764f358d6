/*
 * Holds one row's role colors as mutable ARGB ints that start from built-in defaults. wear maps a
 * property name to its field and writes the new value only when it differs from the stored one.
 * Its Boolean result tells the caller whether anything changed, so repainting can be skipped when
 * a property is set to the value it already holds.
 */
package com.dorvovik.carry.daylist

import android.graphics.Color

/**
 * One row's worth of painter inks as ARGB ints, so onDraw runs on fields.
 * `wear(prop, value)` reports whether any field moved.
 */
class CarryDayRowPalette {
    var ink: Int = -15329766
    var doneInk: Int = 1712723482
    var secondaryInk: Int = -9539978
    var hintInk: Int = -6645086
    var muteInk: Int = -4934468
    var linkInk: Int = -11572480
    var ring: Int = -4934468
    var line: Int = 520093696
    var rule: Int = 520093696
    var overdueFill: Int = 534525253
    var overdueInk: Int = -2345659
    var page: Int = -1
    var placeholder: Int = 335544320
    var avatarFill: Int = -2345659
    var onMedia: Int = -1
    var chipBadge: Int = -16742657
    var uploadScrim: Int = 1493172224
    var failedScrim: Int = -1277414075
    var pressTint: Int = 167772160
    var sweep: Int = 1307704730
    var flash: Int = 653393306

    /** Applies one role color by property name; unknown properties and a
     *  null color keep every field. */
    fun wear(prop: String, color: Int?): Boolean {
        // A null color returns false before any name lookup, so the current field is kept.
        color ?: return false
        return when (prop) {
            "inkColor" -> changed(ink, color) { ink = it }
            "doneInkColor" -> changed(doneInk, color) { doneInk = it }
            "secondaryInkColor" -> changed(secondaryInk, color) { secondaryInk = it }
            "hintInkColor" -> changed(hintInk, color) { hintInk = it }
            "muteInkColor" -> changed(muteInk, color) { muteInk = it }
            "linkInkColor" -> changed(linkInk, color) { linkInk = it }
            "ringColor" -> changed(ring, color) { ring = it }
            "lineColor" -> changed(line, color) { line = it }
            "ruleColor" -> changed(rule, color) { rule = it }
            "overdueFillColor" -> changed(overdueFill, color) { overdueFill = it }
            "overdueInkColor" -> changed(overdueInk, color) { overdueInk = it }
            "pageColor" -> changed(page, color) { page = it }
            "placeholderColor" -> changed(placeholder, color) { placeholder = it }
            "avatarFillColor" -> changed(avatarFill, color) { avatarFill = it }
            "onMediaColor" -> changed(onMedia, color) { onMedia = it }
            "chipBadgeColor" -> changed(chipBadge, color) { chipBadge = it }
            "uploadScrimColor" -> changed(uploadScrim, color) { uploadScrim = it }
            "failedScrimColor" -> changed(failedScrim, color) { failedScrim = it }
            "pressTintColor" -> changed(pressTint, color) { pressTint = it }
            "sweepColor" -> changed(sweep, color) { sweep = it }
            "flashColor" -> changed(flash, color) { flash = it }
            else -> false
        }
    }

    /**
     * Writes through store only when the value differs. For example, calling wear with "ringColor"
     * and the current ring value returns false and stores nothing.
     */
    private inline fun changed(current: Int, next: Int, store: (Int) -> Unit): Boolean =
        if (current == next) false else {
            store(next)
            true
        }
}

/** [color] at [share] of its own alpha, with [share] clamped to 0..1. */
fun fadedColor(color: Int, share: Float): Int =
    (color and 0x00FFFFFF) or
        (Math.round(Color.alpha(color) * share.coerceIn(0f, 1f)) shl 24)
