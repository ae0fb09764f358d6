/*
 * Holds the tile density, accent color and two faces; px scales dp, so 4 dp at density 2.5 gives
 * 10.
 */
package com.dorvovik.carry.notes

import android.graphics.Typeface

/**
 * The tiles' geometry + faces, derived from the [CarryNoteLook]: device pixels and
 * the two typefaces. Box geometry is in dp ([px]).
 */
internal class CarryNoteTileLook(
    val density: Float,
    val accent: Int,
    val chipFace: Typeface,
    val lengthFace: Typeface,
) {
    fun px(dp: Float): Float = dp * density
}
