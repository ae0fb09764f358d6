/*
 * Holds the day-list row's layout metrics in points and its motion timings in milliseconds. The
 * derived edges chain from the content inset through the checkbox to the title column, so changing
 * one constant shifts every edge built on it. Hit tests for the checkbox, bookmark label and drag
 * handle measure against the 60-point row centre. Pure functions turn elapsed time into flash
 * strength and turn drag depth into auto-scroll speed. The object holds no state.
 */
package com.dorvovik.carry.daylist

import kotlin.math.pow

/**
 * Day-list row metrics and motion timings.
 */
object CarryDayRowGeometry {
    /** Line height. */
    const val ROW_HEIGHT = 60f

    /** Surface inset from the zone's edges. */
    const val ROW_SURFACE_MARGIN = 10f

    /** Surface corner radius = height / 2. */
    fun rowRadius(): Float = ROW_HEIGHT / 2

    /** Hairline border width — the surface's pill outline. */
    const val ROW_BORDER_WIDTH = 1f

    /** Content inset inside the surface, and the spacing unit. */
    const val ROW_CONTENT_INSET = 20f

    /** The content's left edge: the content inset plus the border. */
    fun contentLeft(): Float = ROW_CONTENT_INSET + ROW_BORDER_WIDTH

    // Checkbox.
    const val CHECKBOX_SIZE = 26f
    const val CHECKBOX_STROKE = 2.5f
    /**
     * With the 26-point box, this gap puts the title column at titleLeft = 21 + 26 + 14 = 61.
     */
    const val CHECKBOX_GAP = 14f
    const val CHECK_VIEWBOX = 28f

    /** The pinned checkbox's stroke. */
    const val CHECKBOX_PINNED_STROKE = 6.5f

    /** The number of dash strokes. */
    const val CHECKBOX_DASH_STROKES = 3f

    /** The title column's left edge: after the checkbox and its gap. */
    fun titleLeft(): Float = contentLeft() + CHECKBOX_SIZE + CHECKBOX_GAP

    // Title typography.
    const val TITLE_FONT_SIZE = 15f

    const val TITLE_MAX_LINES = 2

    // Due column + overdue track.
    const val TIME_FONT_SIZE = 13f
    const val TIME_GAP = 8f
    const val OVERDUE_PAD_X = 6f
    const val OVERDUE_PAD_Y = 2f
    const val OVERDUE_RADIUS = 10f

    // Trailing chip.
    const val CHIP_SIZE = 28f
    const val CHIP_RADIUS = 6f
    const val CHIP_LABEL_FONT_SIZE = 11f
    const val CHIP_LABEL_LONG_FONT_SIZE = 8f

    /** Label length at which the smaller label font applies. */
    const val CHIP_LABEL_LONG_AT = 4
    const val CHIP_LABEL_TRACKING = 0.4f
    const val CHIP_FAILED_FONT_SIZE = 16f
    const val CHIP_PLAY_DISC = 16f
    const val CHIP_PLAY_DISC_ALPHA = 0.55f
    const val CHIP_PLAY_GLYPH_WIDTH = 7f
    const val CHIP_PLAY_GLYPH_HEIGHT = 8f

    /** The play glyph's optical nudge right, in points. */
    const val CHIP_PLAY_GLYPH_NUDGE = 1f

    /** The height of the badge over a media chip. */
    const val CHIP_BADGE_HEIGHT = 16f

    /** The badge's horizontal padding around its label. */
    const val CHIP_BADGE_PAD_X = 4f
    const val CHIP_BADGE_FONT_SIZE = 10f

    /** The ring the badge wears so it stands clear of the swatch under it. */
    const val CHIP_BADGE_BORDER = 1.5f

    /** How far the badge hangs past the swatch's edge. */
    const val CHIP_BADGE_OVERHANG = 3f

    /** The leading note dot. */
    const val NOTE_DOT_SIZE = 10f

    /** The pinned row's leading dot. */
    const val NOTE_DOT_PINNED_SIZE = 20f

    /** Extra touch slop around the chip. */
    const val CHIP_HIT_SLOP = 6f

    /** The dimmed note opacity. */
    const val NOTE_DIM_OPACITY = 0.7f

    const val NOTE_ICON_SIZE = 20f

    const val EDIT_ICON_SIZE = 20f

    // The divider: a rule bisected by an all-caps label.
    const val DIVIDER_FONT_SIZE = 12f
    const val DIVIDER_TRACKING = 0.6f
    const val DIVIDER_GAP = 10f

    /** The widest share of the bar the label may take. */
    const val DIVIDER_LABEL_MAX_SHARE = 0.6f
    const val DIVIDER_PENCIL_SIZE = 12f
    const val DIVIDER_PENCIL_GAP = 6f

    // Reorder — the drag handle's slop box, and the floated lift.
    const val DRAG_HANDLE_SIZE = 44f

    /** The handle's inset from the row's right edge. */
    const val DRAG_HANDLE_EDGE_INSET = 9f

    /** A divider's tighter handle inset. */
    const val DIVIDER_HANDLE_EDGE_INSET = 8f

    /** Where a divider's line ends before the handle. */
    const val DIVIDER_LINE_HANDLE_INSET = 38f
    /**
     * Equals the 44-point handle box plus its 9-point edge inset.
     */
    const val DRAG_HANDLE_STRIP_WIDTH = 53f

    /** When the strike has been drawn: the sweep delay plus its drawn share of the sweep. */
    fun strikeDrawMs(): Float = SWEEP_DELAY_MS + SWEEP_DURATION_MS * STRIKE_DRAW_SHARE

    /**
     * strikeDrawMs is 20 + 620 × 0.62 = 404.4. That is rounded to 404 before the 80 extra is
     * added, so the fold holds until 484 ms. Changing the sweep timings or STRIKE_DRAW_SHARE moves
     * this too.
     */
    fun foldHoldMs(): Float = Math.round(strikeDrawMs()) + FOLD_HOLD_EXTRA_MS
    const val DRAG_HANDLE_ICON_SIZE = 18f
    const val DRAG_HANDLE_REST_OPACITY = 0.6f
    const val DRAG_LIFT_SCALE = 0.03f
    const val DRAG_LIFT_FADE = 0.1f
    const val DRAG_LIFT_SHADOW_OPACITY = 0.15f
    const val DRAG_LIFT_SHADOW_RADIUS = 8f
    const val DRAG_LIFT_MS = 150f
    const val DRAG_HOLD_MS = 150f
    const val DRAG_VELOCITY_WINDOW_MS = 100f

    // Motion timings and shares.
    const val STRIKE_DRAW_SHARE = 0.62f
    const val SWEEP_DELAY_MS = 20f
    const val SWEEP_DURATION_MS = 620f

    const val LEAVE_FADE_MS = 150f
    const val REDUCED_FADE_MS = 150f
    const val FLASH_PULSES = 3
    const val FLASH_STEP_MS = 300f
    const val FLASH_OUT_MS = 500f
    const val FLASH_DIP = 0.2f
    /**
     * One pulse lasts 1000 ms, which is the moved-flash in, hold and out (200 + 200 + 600). n
     * pulses take 2n − 1 steps of 300 ms plus a 500 ms fade, so 3 pulses run 2000 ms.
     * flashStrength returns 0 from this point on.
     */
    fun flashDurationMs(pulses: Int): Float =
        if (pulses <= 1) 1000f else ((pulses * 2 - 1) * FLASH_STEP_MS) + FLASH_OUT_MS
    const val MOVED_FLASH_IN_MS = 200f
    const val MOVED_FLASH_HOLD_MS = 200f
    const val MOVED_FLASH_OUT_MS = 600f
    const val EDIT_FADE_MS = 150f

    /** The sweep band's scale. */
    const val SWEEP_BAND_SCALE = 1.6f

    /** Where the sweep starts fading. */
    const val SWEEP_FADE_START = 0.62f

    /** The sweep curve's stops, as (position, value) pairs. */
    val SWEEP_STOPS: List<Pair<Float, Float>> = listOf(
        0f to 0f,
        0.30f to 0.25f,
        0.52f to 0.60f,
        0.72f to 1.00f,
        0.88f to 0.45f,
        1f to 0f,
    )

    const val EDITING_ROW_OPACITY = 0.4f

    /** How much longer the fold holds after the strike has been drawn. */
    const val FOLD_HOLD_EXTRA_MS = 80f
    const val FOLD_SCALE = 0.92f
    const val FOLD_FADE_MS = 220f

    /** The fold fade's rate against the step's clock. */
    const val FOLD_FADE_RATE = 1.4f

    /** How far an arriving row rises. */
    const val ARRIVAL_RISE = 12f

    /** Slack around the arrival band. */
    const val ARRIVAL_BAND_SLACK = 1f
    const val FOLD_GAP_MS = 300f
    const val PRESS_TINT_IN_MS = 150f
    const val PRESS_TINT_OUT_MS = 200f
    const val HANDLE_FADE_MS = 800f

    const val TRAILING_GAP = 8f

    const val TRAILING_FILL_GAP = 1.5f
    const val TOGGLE_FONT_SIZE = 12f
    const val TOGGLE_TRACKING = 0.2f
    const val TOGGLE_GAP = 8f
    const val TOGGLE_RULE_GAP = 4f
    const val TOGGLE_CHEVRON_SIZE = 14f
    const val TOGGLE_PRESS_MS = 100f
    const val TOGGLE_PRESS_OPACITY = 0.5f

    /** The zone rule's inset. */
    const val ZONE_RULE_INSET = 10f

    /** The auto-scroll zone's depth, in rows. */
    const val AUTO_SCROLL_ZONE_ROWS = 1.5f
    const val AUTO_SCROLL_MS = 1500f
    const val AUTO_SCROLL_PUSH = 10f

    /**
     * This floor on depth lets a drag barely inside the zone still scroll.
     */
    const val AUTO_SCROLL_MIN_DEPTH = 0.10f
    /**
     * Speed is linear in depth, divided by the 1.5-row zone. With maxScroll 300, depth 0.75 gives
     * 150, and depth 0.02 is raised to 0.10, giving 20. The negated test returns 0 for a zero,
     * negative or NaN maxScroll.
     */
    fun autoScrollSpeed(depth: Float, maxScroll: Float): Float {
        if (!(maxScroll > 0f)) return 0f
        val effectiveDepth = maxOf(AUTO_SCROLL_MIN_DEPTH, depth)
        return maxScroll * effectiveDepth / AUTO_SCROLL_ZONE_ROWS
    }

    /** A tap's maximum press length — past it the finger was resting, not tapping. */
    const val TAP_MAX_MS = 250f

    /** The most a tap may travel. */
    const val TAP_MAX_TRAVEL = 10f

    /** The press length that counts as a long press. */
    const val LONG_PRESS_MS = 0.4f * 750

    // The avatars.
    const val AVATAR_SIZE = 20f
    const val AVATAR_RING = 1f
    const val AVATAR_OVERLAP = 6f
    const val AVATAR_MAX = 3
    const val AVATAR_OVERFLOW_FONT_SIZE = 12f
    const val AVATAR_OVERFLOW_GAP = 3f
    const val AVATAR_INITIAL_SHARE = 0.42f
    const val AVATAR_GLYPH_SHARE = 0.55f

    // The new-item dot.
    const val NEW_DOT_PULSE_HALF_MS = 1200f
    const val NEW_DOT_PULSE_SCALE = 1.4f
    const val NEW_DOT_PULSE_OPACITY = 0.65f
    const val NEW_DOT_SIZE = 7f

    /** The new-item dot's centre. */
    const val NEW_DOT_CENTRE = 10.5f

    // Motion amplitudes.
    const val BADGE_SLIDE = 6f
    const val BADGE_FONT_SIZE = 13f
    const val STRIKE_OFFSET = 0.5f
    const val STRIKE_HEIGHT = 1f
    const val BOOKMARK_LABEL_SLOP_X = 8f
    const val BOOKMARK_LABEL_SLOP_Y = 12f

    /**
     * Measured back from the row's right edge: a width of 360 gives 307, or 308 for a divider with
     * its 8-point inset.
     */
    fun handleLeft(width: Float, divider: Boolean = false): Float =
        width - (if (divider) DIVIDER_HANDLE_EDGE_INSET else DRAG_HANDLE_EDGE_INSET) - DRAG_HANDLE_SIZE

    /**
     * The horizontal band runs from contentLeft (21) minus the 9-point slop to 21 + 26 + 9, so x
     * from 12 to 56 qualifies.
     */
    fun isCheckboxHit(x: Float, yInRow: Float): Boolean {
        val left = contentLeft()
        if (x < left - CHECKBOX_HIT_SLOP) return false
        if (x > left + CHECKBOX_SIZE + CHECKBOX_HIT_SLOP) return false
        // Centred on the 60-point row, |y − 30| ≤ 13 + 9, so y from 8 to 52 hits.
        return kotlin.math.abs(yInRow - ROW_HEIGHT / 2) <= CHECKBOX_SIZE / 2 + CHECKBOX_HIT_SLOP
    }

    /**
     * Zero, negative or NaN label widths never hit, because the negated comparison rejects them.
     */
    fun isBookmarkLabelHit(x: Float, yInRow: Float, labelWidth: Float, labelHeight: Float): Boolean {
        if (!(labelWidth > 0f)) return false
        // The label starts at the content inset.
        val labelLeft = ROW_CONTENT_INSET
        // The label is measured from ROW_CONTENT_INSET (20), one point left of contentLeft, so the
        // border width is not included. The box gets 8 points of slop sideways and 12 vertically.
        if (x < labelLeft - BOOKMARK_LABEL_SLOP_X) return false
        if (x > labelLeft + labelWidth + BOOKMARK_LABEL_SLOP_X) return false
        return kotlin.math.abs(yInRow - ROW_HEIGHT / 2) <= labelHeight / 2f + BOOKMARK_LABEL_SLOP_Y
    }

    /**
     * Caps the font scale at 1.3, so 1.5 becomes 1.3. Zero, negative or NaN scales fall back to 1.
     */
    fun rowFontScale(fontScale: Float): Float =
        if (fontScale > 0f) minOf(fontScale, MAX_FONT_MULTIPLIER) else 1f
    const val MAX_FONT_MULTIPLIER = 1.3f
    const val CHECKBOX_HIT_SLOP = 9f

    /** The room share the badge takes: all of it when still, else the clamped progress. */
    fun badgeRoomShare(progress: Float, still: Boolean): Float =
        if (still) 1f else clamp01(progress)

    /** The badge's ink share: when moving, the ink shows only past the share the slide
    takes up for this [width]. */
    fun badgeInkShare(progress: Float, still: Boolean, width: Float): Float {
        // When still, the ink follows the clamped progress, while the room share is already full.
        if (still) return clamp01(progress)
        // For width 40, start is (40 − 6) / (40 + 8 − 6) = 34/42 ≈ 0.81, so progress 0.9 gives ink
        // ≈ (0.9 − 0.81) / 0.19 ≈ 0.47. Widths up to 6 make start 0, and ink then tracks progress.
        val start = maxOf(0f, (width - BADGE_SLIDE) / (width + TIME_GAP - BADGE_SLIDE))
        return clamp01((clamp01(progress) - start) / (1f - start))
    }

    private fun clamp01(t: Float): Float = minOf(maxOf(t, 0f), 1f)

    /** Cubic ease-out. */
    private fun easeOutCubic(t: Float): Float = 1f - (1f - t).toDouble().pow(3.0).toFloat()

    /** Cubic ease-in-out. */
    private fun easeInOutCubic(t: Float): Float =
        if (t < 0.5f) 4f * t * t * t else 1f - (2f - t * 2f).toDouble().pow(3.0).toFloat() / 2f

    /**
     * The flash strength at [ms]: a single blink for one pulse, else stepped pulses
     * dipping to [FLASH_DIP], followed by a fade out.
     */
    fun flashStrength(ms: Float, pulses: Int): Float {
        // NaN, zero or negative times give 0, as does any time at or past flashDurationMs.
        if (!(ms > 0f)) return 0f
        if (ms >= flashDurationMs(pulses)) return 0f
        // A single pulse eases out to full over 200 ms, holds for 200, then eases in and out down
        // over 600. At 100 ms, easeOutCubic(0.5) = 0.875.
        if (pulses <= 1) {
            if (ms < MOVED_FLASH_IN_MS) return easeOutCubic(ms / MOVED_FLASH_IN_MS)
            val rest = ms - MOVED_FLASH_IN_MS
            if (rest < MOVED_FLASH_HOLD_MS) return 1f
            return 1f - easeInOutCubic(clamp01((rest - MOVED_FLASH_HOLD_MS) / MOVED_FLASH_OUT_MS))
        }
        // Multiple pulses use 2·pulses − 1 steps of 300 ms, with even steps rising and odd steps
        // falling. Three pulses give steps 0 to 4, and the fade starts at 1500 ms.
        val last = pulses * 2 - 1
        val ramp = ms / FLASH_STEP_MS
        val step = kotlin.math.floor(ramp.toDouble()).toInt()
        // After the last step, strength eases from 1 to 0 over 500 ms and reaches 0 exactly at
        // flashDurationMs.
        if (step >= last) return 1f - easeInOutQuad(clamp01((ms - last * FLASH_STEP_MS) / FLASH_OUT_MS))
        val eased = easeInOutQuad(ramp - step)
        // Only the first rise starts from 0; later rises climb back from the 0.2 dip.
        val floor0 = if (step == 0) 0f else FLASH_DIP
        if (step % 2 == 0) return floor0 + (1f - floor0) * eased
        // A fall runs from 1 down to FLASH_DIP. At 450 ms (step 1, halfway), easeInOutQuad gives
        // 0.5, so the strength is 1 − 0.5 × 0.8 = 0.6.
        return 1f - eased * (1f - FLASH_DIP)
    }

    /** Quadratic ease-in-out. */
    private fun easeInOutQuad(t: Float): Float =
        if (t < 0.5f) 2f * t * t else 1f - (2f - t * 2f).toDouble().pow(2.0).toFloat() / 2f
}
