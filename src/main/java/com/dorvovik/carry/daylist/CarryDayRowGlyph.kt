/*
 * Builds one combined Path from SVG path strings, circles and rounded rects, all in view-box
 * units, then draws it scaled to a requested pixel size. The path is built on the first draw and
 * reused after that. Each draw overwrites the caller's Paint settings (color, style, stroke), so a
 * shared paint always reflects the last glyph drawn.
 */
package com.dorvovik.carry.daylist

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.core.graphics.PathParser

/**
 * A vector glyph built from SVG path data, circles and rounded rects inside a square view box.
 * Drawn as a round-capped stroke when [stroke] is set, otherwise filled.
 */
class CarryDayRowGlyph(
    val viewBox: Float,
    paths: List<String>,
    /** Non-null ⇒ stroke with this width; null ⇒ fill (even-odd applied). */
    val stroke: Float?,
    circles: List<Circle> = emptyList(),
    roundedRects: List<RoundedRect> = emptyList(),
) {
    class Circle(val cx: Float, val cy: Float, val r: Float)
    class RoundedRect(val x: Float, val y: Float, val width: Float, val height: Float, val rx: Float)

    private val path: Path by lazy {
        var p = Path()
        for (d in paths) {
            // A path string that fails to parse is skipped silently, so the remaining shapes still
            // draw.
            runCatching { p.addPath(PathParser.createPathFromPathData(d)) }
        }
        for (c in circles) p.addCircle(c.cx, c.cy, c.r, Path.Direction.CW)
        for (r in roundedRects) p.addRoundRect(r.x, r.y, r.x + r.width, r.y + r.height, r.rx, r.rx, Path.Direction.CW)
        /**
         * Even-odd applies only to filled glyphs, so nested subpaths cut holes instead of filling
         * solid.
         */
        if (stroke == null) p.fillType = Path.FillType.EVEN_ODD
        p
    }

    fun draw(canvas: Canvas, paint: Paint, left: Float, top: Float, size: Float, color: Int, degrees: Float = 0f) {
        // Written as a negated comparison so NaN is rejected too, because every comparison with
        // NaN is false.
        if (!(size > 0f)) return
        val save = canvas.save()
        canvas.translate(left, top)
        // Rotation pivots on the centre of the target square in pixels, because it is applied
        // before the scale.
        if (degrees != 0f) canvas.rotate(degrees, size / 2f, size / 2f)
        // Example: a 24-unit view box drawn at size 48 gives scale 2, and a 1.5 stroke then
        // renders 3 px wide because the canvas scale applies to stroke width too.
        val scale = size / viewBox
        canvas.scale(scale, scale)
        paint.color = color
        paint.pathEffect = null
        if (stroke != null) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
        } else {
            paint.style = Paint.Style.FILL
        }
        canvas.drawPath(path, paint)
        // Restoring undoes the translate, rotate and scale, but the paint keeps the values set
        // above.
        canvas.restoreToCount(save)
    }
}
