/*
 * Draws a note attachment inline in editable text as one fixed-size box that takes the place of
 * its characters. Images appear as a bitmap or a plain placeholder. Videos appear as a
 * center-cropped poster with a play disc and an optional length pill. Any other type becomes a
 * filled chip with a paperclip label. getSize reserves the width and puts all of the height above
 * the baseline, and draw paints into that same box. Every span shares the companion's mutable
 * Paint and Path objects, so each drawing path sets the properties it uses before it draws.
 */
package com.dorvovik.carry.notes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ReplacementSpan
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.FILE_CHIP_FONT_SIZE
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.FILE_CHIP_PAD_X
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_LENGTH_FONT_SIZE
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_LENGTH_INSET
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_LENGTH_PAD_X
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_LENGTH_PILL_HEIGHT
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_PLAY_DISC
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_PLAY_DISC_ALPHA
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_PLAY_GLYPH_HEIGHT
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_PLAY_GLYPH_NUDGE
import com.dorvovik.carry.notes.CarryNoteEditorGeometry.VIDEO_PLAY_GLYPH_WIDTH
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * width and height are the canvas units reserved in the line. picture is the key handed to
 * CarryNoteImages.bitmapFor. Without tiles, videos get no disc or pill and chips get no label.
 */
internal class CarryNoteAttachmentSpan(
    val attachment: NoteAttachment,
    val width: Int,
    val height: Int,
    val loading: Boolean,
    private val fill: Int,
    val corner: Float,
    val picture: String? = null,
    private val length: String? = null,
    private val tiles: CarryNoteTileLook? = null,
) : ReplacementSpan() {
    /**
     * Compares the attachment's type and fields map, then every other drawing input, so two spans
     * that return true would paint the same box.
     */
    fun drawsAs(other: CarryNoteAttachmentSpan): Boolean =
        attachment.type == other.attachment.type &&
            attachment.fields == other.attachment.fields &&
            width == other.width &&
            height == other.height &&
            loading == other.loading &&
            fill == other.fill &&
            corner == other.corner &&
            picture == other.picture &&
            length == other.length &&
            tiles == other.tiles

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        // fm is null when only the width is asked for. Otherwise ascent and top of -height with
        // zero descent give the line exactly height units above the baseline and none below, which
        // matches the box draw builds from y - height to y.
        if (fm != null) {
            fm.ascent = -height
            fm.top = -height
            fm.descent = 0
            fm.bottom = 0
        }
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        // The box sits on the baseline and spans the full reserved height.
        val box = RectF(x, (y - height).toFloat(), x + width, y.toFloat())
        // The image type is tested first and isVideoChip second, so any attachment that matches
        // neither is drawn as a file chip.
        when {
            attachment.type == "image" -> {
                val bitmap = CarryNoteImages.bitmapFor(picture, width, height)
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, box, PICTURE)
                } else {
                    // No bitmap available: draw the plain placeholder.
                    drawFill(canvas, box)
                }
            }
            attachment.isVideoChip -> drawVideo(canvas, box)
            else -> {
                drawFill(canvas, box)
                drawChipLabel(canvas, box)
            }
        }
    }

    /**
     * The color is set on every call because the video path leaves the shared FILL holding the
     * black wash or white.
     */
    private fun drawFill(canvas: Canvas, box: RectF) {
        FILL.color = fill
        canvas.drawRoundRect(box, corner, corner, FILL)
    }

    private fun drawVideo(canvas: Canvas, box: RectF) {
        // The save count is restored at the end so the rounded clip does not leak into later
        // drawing on the canvas.
        val save = canvas.save()
        CLIP.reset()
        CLIP.addRoundRect(box, corner, corner, Path.Direction.CW)
        canvas.clipPath(CLIP)
        val poster = CarryNoteImages.bitmapFor(picture, width, height)
        // The zero-size check keeps the scale division below from dividing by zero.
        if (poster != null && poster.width > 0 && poster.height > 0) {
            // Center-crop the poster into the box; the clip trims the overflow.
            val scale = maxOf(box.width() / poster.width, box.height() / poster.height)
            // For a 280x158 box and a 1920x1080 poster, scale = max(0.1458, 0.1463) = 0.1463,
            // giving about 281x158 drawn, with left about -0.45 trimmed by the clip.
            val drawnW = poster.width * scale
            val drawnH = poster.height * scale
            val left = box.centerX() - drawnW / 2f
            val top = box.centerY() - drawnH / 2f
            canvas.drawBitmap(poster, null, RectF(left, top, left + drawnW, top + drawnH), PICTURE)
        } else {
            FILL.color = fill
            // A plain rect is enough here because the clip already rounds the corners.
            canvas.drawRect(box, FILL)
        }
        // The play disc and length pill need the resolved tile look.
        val tiles = tiles
        if (tiles != null) {
            // A black wash at 0.55 alpha, which rounds to 140 of 255, shared by the disc and the
            // pill.
            val wash = Color.argb((VIDEO_PLAY_DISC_ALPHA * 255f).roundToInt(), 0, 0, 0)
            val cx = box.centerX()
            val cy = box.centerY()
            FILL.color = wash
            // The constant is a diameter, so it is halved for the radius.
            canvas.drawCircle(cx, cy, tiles.px(VIDEO_PLAY_DISC) / 2f, FILL)
            val w = tiles.px(VIDEO_PLAY_GLYPH_WIDTH)
            val h = tiles.px(VIDEO_PLAY_GLYPH_HEIGHT)
            // The triangle's flat edge is on the left and its point on the right; the nudge shifts
            // it right of the disc center.
            val left = cx - w / 2f + tiles.px(VIDEO_PLAY_GLYPH_NUDGE)
            GLYPH.reset()
            GLYPH.moveTo(left, cy - h / 2f)
            GLYPH.lineTo(left + w, cy)
            GLYPH.lineTo(left, cy + h / 2f)
            GLYPH.close()
            FILL.color = Color.WHITE
            canvas.drawPath(GLYPH, FILL)
            if (!length.isNullOrEmpty()) {
                LABEL.typeface = tiles.lengthFace
                LABEL.textSize = tiles.px(VIDEO_LENGTH_FONT_SIZE)
                // Tabular digits give every numeral the same advance, so the pill width does not
                // jump between lengths.
                LABEL.fontFeatureSettings = "tnum"
                LABEL.color = Color.WHITE
                val pillH = tiles.px(VIDEO_LENGTH_PILL_HEIGHT)
                val padX = tiles.px(VIDEO_LENGTH_PAD_X)
                val inset = tiles.px(VIDEO_LENGTH_INSET)
                val textW = ceil(LABEL.measureText(length).toDouble()).toFloat()
                val pill = RectF(
                    box.left + inset,
                    box.bottom - inset - pillH,
                    0f,
                    box.bottom - inset,
                )
                // The width is the text plus padding on both sides, e.g. 30 + 7 * 2 = 44 units
                // when px returns them unchanged.
                pill.right = pill.left + textW + padX * 2f
                FILL.color = wash
                // A corner radius of half the height gives fully round ends.
                canvas.drawRoundRect(pill, pillH / 2f, pillH / 2f, FILL)
                // drawText anchors at the baseline, not a box top, so center via the label's
                // own vertical metrics; left-anchored inside the pad.
                val metrics = LABEL.fontMetrics
                // With pillH 20, ascent -11 and descent 3, the baseline sits (20 - 14) / 2 + 11 =
                // 14 below the pill top.
                val textTop =
                    pill.top + (pillH - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent
                canvas.drawText(length, pill.left + padX, textTop, LABEL)
                // The feature setting is cleared because LABEL is shared with the chip label.
                LABEL.fontFeatureSettings = null
            }
        }
        canvas.restoreToCount(save)
    }

    private fun drawChipLabel(canvas: Canvas, box: RectF) {
        // Without a tile look the chip stays an unlabeled fill.
        val tiles = tiles ?: return
        // Falls back to "File" when fileName is absent, not a String, or empty.
        val name = (attachment.fields["fileName"] as? String)?.takeIf { it.isNotEmpty() } ?: "File"
        LABEL.typeface = tiles.chipFace
        LABEL.textSize = tiles.px(FILE_CHIP_FONT_SIZE)
        LABEL.fontFeatureSettings = null
        LABEL.color = tiles.accent
        val inset = tiles.px(FILE_CHIP_PAD_X)
        val maxWidth = box.width() - inset * 2f
        // Returns when the padding alone fills the box, leaving no room for text.
        if (maxWidth <= 0f) return
        // The paperclip and name are joined by two spaces, and the end is cut with an ellipsis
        // when the text exceeds maxWidth.
        val marked = TextUtils.ellipsize("$PAPERCLIP  $name", LABEL, maxWidth, TextUtils.TruncateAt.END).toString()
        // drawText anchors at the baseline, not a box top, so center via the label's
        // own vertical metrics; left-anchored inside the pad.
        val metrics = LABEL.fontMetrics
        val textTop = box.top + (box.height() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent
        canvas.drawText(marked, box.left + inset, textTop, LABEL)
    }

    private companion object {
        /** U+1F4CE paperclip, prefixed to file chip labels. */
        const val PAPERCLIP = "\uD83D\uDCCE"
        /**
         * These objects are shared by all spans and are overwritten on each draw.
         */
        val FILL = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val PICTURE = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        val LABEL = TextPaint(Paint.ANTI_ALIAS_FLAG)
        val CLIP = Path()
        val GLYPH = Path()
    }
}
