@file:JvmName("CarryDayRowPaletteKt")

package com.dorvovik.carry.daylist

import android.graphics.Color

/** [color] at [share] of its own alpha, with [share] clamped to 0..1. */
fun fadedColor(color: Int, share: Float): Int =
    (color and 0x00FFFFFF) or
        (Math.round(Color.alpha(color) * share.coerceIn(0f, 1f)) shl 24)
