/*
 * Supplies the Inter typefaces from app assets. Each face is loaded once and kept by asset path.
 * On every request the face is wrapped with the system font-weight adjustment from
 * ReactTypefaceUtils.
 */
package com.dorvovik.carry.yearview

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.views.text.ReactTypefaceUtils

/** Typefaces for the year view. */
internal object CarryYearViewType {
  /** OpenType feature setting for tabular figures. */
  const val TABULAR = "'tnum'"

  /**
   * Keyed by asset path; it also stores fallbacks, so an asset that failed to load is not tried
   * again.
   */
  private val faces = HashMap<String, Typeface>()

  /** Loads each asset once, falling back to the given face when it cannot be read. */
  private fun face(
      context: Context,
      asset: String,
      fallback: Typeface,
  ): Typeface =
      weighed(
          context,
          faces.getOrPut(asset) {
            try {
              Typeface.createFromAsset(context.assets, asset)
            } catch (e: RuntimeException) {
              // The fallback is cached under the asset path in place of the missing face.
              fallback
            }
          })

  /** Applies the system font-weight adjustment, keeping the face when none applies. */
  private fun weighed(context: Context, face: Typeface): Typeface =
      ReactTypefaceUtils.applyFontWeightAdjustment(
              face,
              ReactTypefaceUtils.getFontWeightAdjustment(context),
          )
          ?: face

  /**
   * The weight adjustment is applied on each call and is not cached, so it follows the current
   * context.
   */
  fun year(context: Context): Typeface =
      face(context, "fonts/Inter-Bold.ttf", Typeface.DEFAULT_BOLD)

  fun month(context: Context): Typeface =
      face(context, "fonts/Inter-SemiBold.ttf", Typeface.DEFAULT_BOLD)

  fun day(context: Context): Typeface = face(context, "fonts/Inter-Regular.ttf", Typeface.DEFAULT)
}
