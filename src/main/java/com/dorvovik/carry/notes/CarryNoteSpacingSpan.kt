/*
 * Adds paragraph spacing by stretching the font metrics of the lines at the span's edges.
 */
package com.dorvovik.carry.notes

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan
import android.text.style.UpdateLayout

/**
 * Paragraph spacing. Adds [before] above a paragraph's first line and [after] below
 * its last (same sum regardless of wrapping).
 */
internal data class CarryNoteSpacingSpan(val before: Int, val after: Int) : LineHeightSpan, UpdateLayout {
    override fun chooseHeight(
        text: CharSequence, start: Int, end: Int,
        spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt
    ) {
        val s = text as? Spanned ?: return
        // Only the line that begins at the span start grows upward, so wrapped middle lines keep
        // their height; for example, before=8 lowers ascent and top by 8.
        if (before > 0 && start == s.getSpanStart(this)) {
            fm.ascent -= before
            fm.top -= before
        }
        if (after > 0 && end == s.getSpanEnd(this)) {
            fm.descent += after
            fm.bottom += after
        }
    }
}
