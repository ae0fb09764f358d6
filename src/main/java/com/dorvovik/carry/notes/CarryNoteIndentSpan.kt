/*
 * Indents paragraphs by the first margin on a paragraph's first line and the rest margin on later
 * lines, and can paint a solid bar of barWidth in the bar color; the paint's color and style are
 * borrowed for the bar and then restored.
 */
package com.dorvovik.carry.notes

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

internal data class CarryNoteIndentSpan(
    val first: Int,
    val rest: Int,
    val bar: Int,
    val barWidth: Float,
) : LeadingMarginSpan {
    override fun getLeadingMargin(first: Boolean): Int = if (first) this.first else rest

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence?, start: Int, end: Int, first: Boolean, layout: Layout?
    ) {
        // A bar color of 0 draws nothing, but the margins still apply.
        if (bar == 0) return
        val color = p.color
        val style = p.style
        p.color = bar
        p.style = Paint.Style.FILL
        // For right-to-left paragraphs the bar extends leftwards from x.
        val left = if (dir < 0) x - barWidth else x.toFloat()
        c.drawRect(left, top.toFloat(), left + barWidth, bottom.toFloat(), p)
        p.color = color
        p.style = style
    }
}
