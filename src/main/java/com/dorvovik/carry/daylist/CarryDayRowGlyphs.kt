/*
 * Shared glyph instances for day-list rows, each defined once in its own view box. Stroked glyphs
 * pass a width in view-box units, and filled glyphs pass null.
 */
package com.dorvovik.carry.daylist

object CarryDayRowGlyphs {
    val check = CarryDayRowGlyph(28f, listOf("M6 15L11 20L21.5 8"), 2.5f)

    val pencil = CarryDayRowGlyph(
        24f,
        listOf(
            "m21.28 6.4-9.54 9.54c-.95.95-3.77 1.39-4.4.76-.63-.63-.2-3.45.75-4.4l9.55-9.55a2.58 2.58 0 1 1 3.64 3.65v0Z",
            "M11 4H6a4 4 0 0 0-4 4v10a4 4 0 0 0 4 4h11c2.21 0 3-1.8 3-4v-5",
        ),
        1.5f,
    )
    /**
     * The stroked body path and the 18×4 rounded-rect lid at (3, 4) are merged into one path and
     * drawn with the same 2-unit stroke.
     */
    val archive = CarryDayRowGlyph(
        24f,
        listOf("M5 8v10a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8M10 12h4"),
        2f,
        roundedRects = listOf(CarryDayRowGlyph.RoundedRect(3f, 4f, 18f, 4f, 1f)),
    )
    /**
     * A null stroke makes this a filled even-odd shape, so the path traces the chevron's outline
     * rather than its centre line.
     */
    val chevron = CarryDayRowGlyph(24f, listOf("M13.94 12 8.47 6.53l1.06-1.06L16.06 12l-6.53 6.53-1.06-1.06L13.94 12Z"), null)
    val person = CarryDayRowGlyph(
        24f,
        listOf("M5.338 18.32C5.999 15.528 8.772 14 12 14c3.228 0 6.001 1.528 6.662 4.32.098.414.147.62.054.8-.093.18-.33.28-.805.48C16.17 20.34 14.186 21 12 21c-2.186 0-4.17-.66-5.911-1.4-.475-.2-.712-.3-.805-.48-.093-.18-.044-.386.054-.8Z"),
        1.5f,
        circles = listOf(CarryDayRowGlyph.Circle(12f, 8f, 4f)),
    )
    // Two columns by three rows of filled dots.
    val dragDots = CarryDayRowGlyph(
        21f,
        emptyList(),
        null,
        circles = buildList {
            // The outer loop runs over rows and the inner loop over columns, giving six dots of
            // radius 1.1 at x 8 and 13 for y 6, 10.5 and 15.
            for (y in floatArrayOf(6f, 10.5f, 15f)) for (x in floatArrayOf(8f, 13f)) add(CarryDayRowGlyph.Circle(x, y, 1.1f))
        },
    )
}
