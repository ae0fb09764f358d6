/*
 * Builds the toast card's content in code: the toast row (icon chip, title over message, action
 * pill) and the summary block of a card (hero date, then a row of carried and a row of new dots,
 * each with its count). Sizes come from ToastConstants through Density and colours from the
 * palette. SummaryStory animates the hero and the dot rows it returns.
 */
package com.dorvovik.carry.toast.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvovik.carry.toast.util.Density
import com.dorvovik.carry.toast.util.ToastConstants
import com.dorvovik.carry.toast.util.ToastPalette

class ToastViewFactory(
    private val context: Context,
    private val density: Density,
    private val palette: ToastPalette,
) {
    /** The summary block and its hero date, which pops open from its bottom-left corner. */
    class CardViews(val root: View, val hero: View)

    /**
     * One row of dots for a count: at most [ToastConstants.SUMMARY_DOTS_MAX] dots, a chip with the
     * overflow past them (null when there is none) and the count itself.
     */
    class DotRow(val root: View, val dots: List<View>, val chip: TextView?, val count: TextView)

    /** Icon chip, title over message, action pill; the parts left empty are left out. */
    fun toastRow(iconFill: Int, setIcon: ((ImageView) -> Unit)?, title: String, message: String,
                 actionLabel: String, actionFill: Int, onAction: () -> Unit): LinearLayout {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = density.dpInt(ToastConstants.TOAST_MIN_HEIGHT_DP)
            val h = density.dpInt(ToastConstants.CONTENT_HORIZONTAL_PADDING_DP)
            val v = density.dpInt(ToastConstants.CONTENT_VERTICAL_PADDING_DP)
            setPadding(h, v, h, v)
        }
        if (setIcon != null) {
            val size = density.dpInt(ToastConstants.ICON_CHIP_SIZE_DP)
            val chip = ImageView(context).apply {
                background = pill(iconFill)
                val inset = density.dpInt(7f)
                setPadding(inset, inset, inset, inset)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            setIcon(chip)
            row.addView(chip, LinearLayout.LayoutParams(size, size).apply { marginEnd = density.dpInt(10f) })
        }
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (title.isNotEmpty()) texts.addView(text(title, 15f, palette.ink, bold = true))
        if (message.isNotEmpty()) texts.addView(text(message, 13f, palette.mutedInk))
        row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (actionLabel.isNotEmpty()) {
            val action = text(actionLabel, 14f, ToastPalette.inkOn(actionFill), bold = true).apply {
                background = pill(actionFill)
                val h = density.dpInt(12f)
                val v = density.dpInt(6f)
                setPadding(h, v, h, v)
                setOnClickListener { onAction() }
            }
            row.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = density.dpInt(10f) })
        }
        return row
    }

    /** The hero (big day beside weekday over month) above the two dot rows. */
    fun summary(day: String, weekday: String, month: String, carried: DotRow?, fresh: DotRow?): CardViews {
        val pad = density.dpInt(ToastConstants.SUMMARY_PADDING_DP)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val hero = LinearLayout(context).apply { gravity = Gravity.BOTTOM }
        hero.addView(text(day, 0f, palette.ink, bold = true).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, density.dp(ToastConstants.SUMMARY_HERO_SIZE_DP))
        })
        val dateLine = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(density.dpInt(10f), 0, 0, density.dpInt(8f))
        }
        dateLine.addView(text(weekday, 15f, palette.ink, bold = true))
        dateLine.addView(text(month, 13f, palette.mutedInk))
        hero.addView(dateLine)
        root.addView(hero)
        listOfNotNull(carried, fresh).forEach { row ->
            root.addView(row.root, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = density.dpInt(ToastConstants.SUMMARY_BLOCK_SPACING_DP) })
        }
        return CardViews(root, hero)
    }

    /** A row of [count] dots in [dotColor], or null for no count at all. */
    fun dotRow(count: Int, dotColor: Int): DotRow? {
        if (count <= 0) return null
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val size = density.dpInt(ToastConstants.SUMMARY_DOT_SIZE_DP)
        val dots = List(minOf(count, ToastConstants.SUMMARY_DOTS_MAX)) {
            View(context).apply { background = pill(dotColor) }.also { dot ->
                row.addView(dot, LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = density.dpInt(ToastConstants.SUMMARY_DOT_GAP_DP)
                })
            }
        }
        val overflow = count - dots.size
        val chip = if (overflow > 0) text("+$overflow", 12f, palette.mutedInk, bold = true).also(row::addView) else null
        val total = text(count.toString(), 15f, palette.ink, bold = true)
        row.addView(total, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        total.gravity = Gravity.END
        return DotRow(row, dots, chip, total)
    }

    private fun text(value: String, sizeSp: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        if (sizeSp > 0f) textSize = sizeSp
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** A fill with fully rounded ends: a circle on a square view. */
    private fun pill(fill: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = density.dp(999f)
    }
}
