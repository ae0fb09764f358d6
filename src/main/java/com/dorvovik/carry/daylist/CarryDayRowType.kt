/*
 * Hands out typefaces for native day rows: bundled Inter faces loaded from assets with a system
 * fallback, the user text face, and the system bold face. Each is passed through React Native's
 * font-weight adjustment before use.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.views.text.ReactTypefaceUtils
import com.dorvovik.carry.CarryUserType

/**
 * Typefaces for native day rows, with the system font-weight adjustment
 * applied through ReactTypefaceUtils. Asset faces are cached.
 */
object CarryDayRowType {

  /** Font feature settings for tabular numerals. */
  const val MONO_FEATURES = "'tnum'"

  /**
   * Keyed by asset path, so the semibold mono and initial faces share one entry; a fallback is
   * cached too, so a missing asset is tried only once.
   */
  private val faces = HashMap<String, Typeface>()

  /** Resolve an asset face and apply the system font-weight adjustment. */
  private fun face(context: Context, asset: String, fallback: Typeface): Typeface {
    val mapped = faces[asset]
    // The cache holds unadjusted faces, and the weight adjustment is read from the given context
    // and reapplied on every call.
    if (mapped != null) return weighed(context, mapped)

    val resolved = try {
      Typeface.createFromAsset(context.assets, asset)
    } catch (e: RuntimeException) {
      // A missing asset falls back.
      fallback
    }
    faces[asset] = resolved
    return weighed(context, resolved)
  }

  private fun weighed(context: Context, face: Typeface): Typeface {
    val weight = ReactTypefaceUtils.getFontWeightAdjustment(context)
    // When no adjusted face comes back, the unadjusted one is returned.
    return ReactTypefaceUtils.applyFontWeightAdjustment(face, weight) ?: face
  }

  /** The text face from [CarryUserType]. */
  fun user(context: Context, italic: Boolean = false): Typeface =
    CarryUserType.typeface(context, italic)

  /** Regular face, used with [MONO_FEATURES] for numerals. */
  fun mono(context: Context): Typeface = face(context, "fonts/Inter-Regular.ttf", Typeface.DEFAULT)

  /** The mono face one weight up. */
  fun monoSemibold(context: Context): Typeface =
    face(context, "fonts/Inter-SemiBold.ttf", Typeface.DEFAULT_BOLD)

  /** Initial glyph face. */
  fun initial(context: Context): Typeface =
    face(context, "fonts/Inter-SemiBold.ttf", Typeface.DEFAULT_BOLD)

  /** The failed-slot glyph: the system bold face. */
  fun failedGlyph(context: Context): Typeface = weighed(context, Typeface.DEFAULT_BOLD)
}
