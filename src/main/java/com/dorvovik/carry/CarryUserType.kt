/*
 * Picks an Inter face from the assets for a bold and italic combination and caches each loaded
 * face by name. When a face cannot be loaded, it falls back to the system sans-serif family.
 * typeface is the entry point: it loads through face, then applies React Native's font-weight
 * adjustment for the context. If that adjustment returns null, the unadjusted face is kept.
 */
package com.dorvovik.carry

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.views.text.ReactTypefaceUtils

/**
 * Shared typography for Carry's Inter faces, falling back to the system
 * sans-serif family when a face cannot be loaded from the assets.
 */
object CarryUserType {
    private const val SYSTEM = "System"
    private const val SYSTEM_FAMILY = "sans-serif"

    const val REGULAR = "Inter-Regular"
    const val MEDIUM = "Inter-Medium"
    const val SEMIBOLD = "Inter-SemiBold"
    const val BOLD = "Inter-Bold"
    const val ITALIC = "Inter-Italic"
    const val BOLD_ITALIC = "Inter-BoldItalic"

    const val TRACKING_EM = -0.0067f

    /**
     * Cache keyed by face name. A failed load stores the sans-serif fallback under that name, so
     * the asset is not tried again while this object lives.
     */
    private val faces = HashMap<String, Typeface>()

    /**
     * Bold and italic together map to BOLD_ITALIC. MEDIUM and SEMIBOLD are never chosen here.
     */
    private fun cut(italic: Boolean, bold: Boolean): String = when {
        italic && bold -> BOLD_ITALIC
        italic -> ITALIC
        bold -> BOLD
        else -> REGULAR
    }

    private fun systemFace(italic: Boolean, bold: Boolean): Typeface {
        val style = when {
            italic && bold -> Typeface.BOLD_ITALIC
            italic -> Typeface.ITALIC
            bold -> Typeface.BOLD
            else -> Typeface.NORMAL
        }
        return Typeface.create(SYSTEM_FAMILY, style)
    }

    private fun face(context: Context, italic: Boolean, bold: Boolean): Typeface {
        val name = cut(italic, bold)
        if (name == SYSTEM) return systemFace(italic, bold)

        return faces.getOrPut(name) {
            try {
                Typeface.createFromAsset(context.assets, "fonts/$name.ttf")
            } catch (_: RuntimeException) {
                systemFace(italic, bold)
            }
        }
    }

    fun typeface(
        context: Context,
        italic: Boolean = false,
        bold: Boolean = false,
    ): Typeface {
        val typeface = face(context, italic, bold)
        return ReactTypefaceUtils.applyFontWeightAdjustment(
            typeface,
            ReactTypefaceUtils.getFontWeightAdjustment(context),
        ) ?: typeface
    }
}
