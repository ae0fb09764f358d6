/*
 * Gathers a note's sizing, colors and typefaces: converts dp and sp to pixels, picks user, system
 * and monospace faces, and derives tile settings and the pixel width reserved for a line
 * terminator. Both derived values are lazy, so each is computed on first read and then kept for
 * the life of the instance.
 */
package com.dorvovik.carry.notes

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue
import com.dorvovik.carry.CarryUserType
import kotlin.math.ceil

internal class CarryNoteLook(
    private val context: Context,
    val fontSize: Float,
    val density: Float,
    val textColor: Int,
    val accentColor: Int,
    /** The highlight background, or null for none. */
    val highlightColor: Int? = null,
) {
    /** Device pixels for a dp value. */
    fun px(dp: Float): Float = dp * density

    /** Text size honoring the system font scale. */
    fun textPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    fun face(italic: Boolean, bold: Boolean): Typeface =
        CarryUserType.typeface(context, italic, bold)

    /** A system sans face at the given weight; weights need API 28, older devices get the default face. */
    private fun systemFace(weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.DEFAULT, weight, false)
        else Typeface.DEFAULT

    fun mono(italic: Boolean, bold: Boolean): Typeface =
        Typeface.create(
            Typeface.MONOSPACE,
            when {
                // The combined case must be tested first, or the single-style branches below would
                // catch it.
                italic && bold -> Typeface.BOLD_ITALIC
                italic -> Typeface.ITALIC
                bold -> Typeface.BOLD
                else -> Typeface.NORMAL
            }
        )

    /** The tiles' geometry + faces, derived once from this look. */
    val tiles: CarryNoteTileLook by lazy { CarryNoteTileLook(density, accentColor, systemFace(500), systemFace(600)) }

    /**
     * The rendered width of a line terminator: "\n" measured in the upright and italic regular faces,
     * rounded up to whole pixels. Computed once.
     */
    val terminatorRoom: Float by lazy {
        val paint = TextPaint()
        paint.textSize = textPx(fontSize)
        // Both faces are measured with the same letter spacing, and only the regular weight is
        // measured, never bold.
        paint.letterSpacing = -0.0067f
        var best = 0f
        for (italic in listOf(false, true)) {
            paint.typeface = face(italic = italic, bold = false)
            // Keeps the wider of the two widths; for example, 3.2 px and 3.6 px keep 3.6, which
            // the ceil below rounds to 4.
            best = maxOf(best, paint.measureText("\n"))
        }
        ceil(best.toDouble()).toFloat()
    }
}
