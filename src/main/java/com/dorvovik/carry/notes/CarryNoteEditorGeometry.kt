/*
 * Holds the editor's fixed layout values, read directly by drawing code; the attachment span
 * converts these dp values through its tile look's px before use. Alpha values are fractions of
 * full opacity, and scale values are multipliers.
 */
package com.dorvovik.carry.notes

/**
 * Editor layout metrics: sizes in dp, plus alphas and scales.
 */
internal object CarryNoteEditorGeometry {
    const val FONT_SIZE = 17f
    // Text container insets.
    const val TEXT_INSET_X = 23f
    const val TEXT_INSET_TOP = 4f
    const val TEXT_INSET_BOTTOM = 24f
    const val LINE_FRAGMENT_PADDING = 5f
    const val ATTACHMENT_MIN_WIDTH = 40f
    // Image placeholder.
    const val PLACEHOLDER_MAX_ASPECT = 10f
    const val PLACEHOLDER_DEFAULT_HEIGHT = 160f
    const val IMAGE_PLACEHOLDER_CORNER_RADIUS = 10f
    const val PLACEHOLDER_FILL_ALPHA = 0.07f
    // Code block box.
    const val CODE_BLOCK_FONT_SCALE = 0.86f
    const val CODE_BLOCK_PADDING_X = 12f
    const val CODE_BLOCK_PADDING_Y = 8f
    const val CODE_BLOCK_CORNER_RADIUS = 6f
    const val CODE_BLOCK_MARGIN = 6f
    const val CODE_BOX_FILL_ALPHA = 0.06f

    // Heading font scales by level.
    const val HEADING_SCALE1 = 1.34f
    const val HEADING_SCALE2 = 1.16f
    const val HEADING_SCALE3 = 1.05f

    /** Space above a heading. */
    const val HEADING_SPACING_BEFORE = 10f

    /** How far a tap may land off a checkbox and still toggle it. */
    const val CHECK_BOX_TAP_SLOP = 10f

    const val COLUMN_WIDTH_FALLBACK = 300f

    // File chip.
    const val FILE_CHIP_HEIGHT = 44f
    const val FILE_CHIP_MAX_WIDTH = 320f
    const val FILE_CHIP_FONT_SIZE = 15f
    const val FILE_CHIP_CORNER_RADIUS = 8f
    const val FILE_CHIP_PAD_X = 12f
    const val FILE_CHIP_FILL_ALPHA = 0.12f
    const val HIGHLIGHT_FILL_ALPHA_DARK = 0.3f
    // Video tile.
    const val VIDEO_TILE_DEFAULT_ASPECT = 16f / 9f
    const val VIDEO_TILE_MIN_ASPECT = 3f / 7f
    const val VIDEO_TILE_MAX_ASPECT = 7f / 3f
    const val VIDEO_TILE_MAX_WIDTH = 280f
    const val VIDEO_TILE_MAX_HEIGHT = 220f
    // Play disc and glyph.
    const val VIDEO_PLAY_DISC = 44f
    /**
     * Converted to 140 of 255 where the video tile draws its wash.
     */
    const val VIDEO_PLAY_DISC_ALPHA = 0.55f
    const val VIDEO_PLAY_GLYPH_WIDTH = 15f
    const val VIDEO_PLAY_GLYPH_HEIGHT = 18f
    const val VIDEO_PLAY_GLYPH_NUDGE = 2f

    const val VIDEO_LENGTH_FONT_SIZE = 12f
    const val VIDEO_LENGTH_PILL_HEIGHT = 20f
    const val VIDEO_LENGTH_PAD_X = 7f
    const val VIDEO_LENGTH_INSET = 8f
    // Quote.
    const val QUOTE_BAR_WIDTH = 2f
    const val QUOTE_INDENT = 16f
    const val QUOTE_INK_ALPHA = 0.7f
    // Indent per list nesting level.
    const val LIST_INDENT_PER_DEPTH = 18f
    // Loading skeleton shimmer.
    const val SKELETON_BAND_HALF_WIDTH = 0.375f
    const val SKELETON_BAND_ALPHA = 0.06f
    const val SKELETON_SWEEP_SECONDS = 1.8f

    /** Font scale for a heading level; levels past 3 keep the body size. */
    fun headingScale(level: Int): Float = when {
        level <= 1 -> HEADING_SCALE1
        level == 2 -> HEADING_SCALE2
        level == 3 -> HEADING_SCALE3
        else -> 1f
    }
}
