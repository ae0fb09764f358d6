/*
 * Applies a run's face, size and tracking when measuring, and also color, underline, strikethrough
 * and background when drawing, so the layout width depends only on the metric fields.
 */
package com.dorvovik.carry.notes

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Character-level look of one run: face, size, tracking, color, decorations and background. */
internal data class CarryNoteTypeSpan(
    val face: Typeface,
    val size: Float,
    /** Letter-spacing in ems. */
    val tracking: Float,
    /** Text color. */
    val ink: Int,
    /** Underline. */
    val underline: Boolean,
    /** Strikethrough. */
    val strike: Boolean,
    /** Background color (0 = none). */
    val fill: Int,
) : MetricAffectingSpan() {

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = face
        paint.textSize = size
        paint.letterSpacing = tracking
    }

    override fun updateDrawState(paint: TextPaint) {
        // Reuses the measure settings so drawn glyphs match the measured ones.
        updateMeasureState(paint)
        paint.color = ink
        paint.isUnderlineText = underline
        paint.isStrikeThruText = strike
        // Zero leaves any existing background color in place.
        if (fill != 0) paint.bgColor = fill
    }
}
