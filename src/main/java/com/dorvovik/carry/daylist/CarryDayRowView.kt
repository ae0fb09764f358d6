/*
 * Renders one day-list row (a task, note, bookmark or toggle) straight onto a canvas and answers
 * presses against the same geometry it draws. `configure` stores the model, palette and display
 * options, marks the layout stale and starts any thumbnail or avatar loads. The first draw, hit
 * test, thumb query or probe after that calls `settle`, which runs `arrange` to build the text
 * layouts and rectangles into private fields. `onDraw` and `region` only read those fields.
 * Animation setters store a progress value and invalidate; only the badge's share of room forces a
 * cheaper re-placement. The blurred shadow bitmap and the sweep gradient are cached and rebuilt
 * when their inputs change.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ProgressBar
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws one [CarryDayRowModel] on a canvas and answers hit tests against its own
 * geometry. The row is arranged lazily into rectangles and text layouts; `onDraw`
 * paints them, `region` reads them, and the animation setters only store state and
 * invalidate.
 */
open class CarryDayRowView(context: Context) : View(context) {

    /**
     * Per-list options that do not come from the model. `fontScale` multiplies text sizes and
     * tracking; `trailingBadge` and `trailingFill` enable a task's day-count badge and ring wedge;
     * `dragEnabled` allows the handle unless the row is being edited.
     */
    data class Display(
        val fontScale: Float = 1f,
        val dragEnabled: Boolean = false,
        val trailingBadge: Boolean = false,
        val trailingFill: Boolean = false,
    )

    /**
     * The target a press resolves to. `region` only returns CHECKBOX, CHIP and LINK for tasks,
     * TOGGLE for toggle rows, LABEL for a bookmark's label, and NONE while editing or when there
     * is no row.
     */
    enum class Part { NONE, SURFACE, CHECKBOX, CHIP, LABEL, LINK, TOGGLE }

    /** A press on the row. [link] is the index of the link under the press, or -1. */
    class Region(val part: Part, val link: Int = -1)

    /**
     * Animation state: [strike] is how far the strikethrough is drawn, [sweep] the
     * progress of the coloured wash across the row, and [forward] its direction.
     */
    class Tick(val strike: Float, val sweep: Float, val forward: Boolean)

    /** The row being shown; its geometry is arranged on the next draw or hit. */
    var row: CarryDayRowModel? = null
        /**
         * Only `configure` replaces the row, so every model change also goes through the stale
         * flag and the picture requests.
         */
        private set

    /**
     * Kept from the last `configure` and read during arranging and drawing, so a palette change
     * repaints without extra calls.
     */
    private var palette = CarryDayRowPalette()
    private var display = Display()
    private var editing = false

    /**
     * Read once at construction; every dp value below is multiplied by it.
     */
    private val density: Float = resources.displayMetrics.density
    private fun px(dp: Float): Float = dp * density

    /** Rounds to the nearest whole pixel. */
    private fun snap(value: Float): Float = Math.round(value).toFloat()

    /** A font size in whole pixels, rounded up. */
    private fun fontPx(sizeDp: Float, scale: Float): Float = ceil(sizeDp * scale * density)

    /** A hairline, never fractional. */
    private val hairline: Float get() = max(1, (density * 0.4f).roundToInt()).toFloat()

    // ---- Brushes: every one a fixed object, assigned a colour per draw. ----------------

    private val shape = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Filtered and antialiased, for drawing pictures through a shader. */
    private val picturePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Rebuilt on every chip draw, so no Path is allocated while drawing.
     */
    private val playGlyph = Path()
    /**
     * Scratch rectangle that `drawStrikes`, `drawMark`, `drawChip` and `drawAvatars` overwrite in
     * turn. Nothing should keep it between calls.
     */
    private val box = RectF()

    /**
     * The title paint is restyled by whichever arrange step runs, so its face, size and tracking
     * always come from the current row kind.
     */
    private val titlePaint = textPaint()
    private val timePaint = textPaint()
    private val countPaint = textPaint().apply { textAlign = Paint.Align.CENTER }
    private val failedPaint = textPaint().apply { textAlign = Paint.Align.CENTER }
    private val badgePaint = textPaint()
    private val plannedPaint = textPaint()
    private val overflowPaint = textPaint()
    private val initialPaint = textPaint().apply { textAlign = Paint.Align.CENTER }
    private val fileLabelPaint = textPaint()

    // ---- Geometry: assigned ONLY by [arrange]. ------------------------------------------
    //
    // Starting true makes an unsized view arrange on its first draw or hit.
    private var stale = true

    init {
        // The row provides its spoken text through `spokenLabel` instead of exposing this view to
        // accessibility.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // ------------------------------------------------------------------ Configure

    /** Assign the row's current truth. Dirties the layout; [settle] runs on draw or hit. */
    fun configure(
        row: CarryDayRowModel?,
        palette: CarryDayRowPalette,
        display: Display,
        editing: Boolean = false,
    ) {
        this.row = row
        this.palette = palette
        this.display = display
        this.editing = editing
        // Geometry is not rebuilt here. The next `settle` does it, so several `configure` calls in
        // a row cost one layout.
        stale = true
        // A toggle's chevron angle then falls back to the row's open state until `setChevronTurn`
        // runs again.
        chevronTurn = null

        // The cached shadow shows the old row's pixels, so it is discarded along with any running
        // tick.
        dropShadow()
        tick = null

        // Picture requests follow the row eagerly: the chip's thumbnail (unless it shows
        // a file label) and the avatars of a task that is not being edited.
        val extras = row != null && row.kind == CarryDayRowModel.Kind.TASK && !editing
        // The chip is only loaded when it has no file label, because a labelled chip draws a
        // coloured tile instead of a picture.
        val chip = if (extras) row?.chip else null
        // The thumbnail is requested at the chip's 28dp side rounded up; density 2.625 gives 73.5,
        // which requests 74px.
        chipPicture.setUri(if (chip != null && chip.fileLabel == null) chip.thumb else null, ceil(density * CarryDayRowGeometry.CHIP_SIZE).toInt())

        // Avatar slots beyond the model's list get a null uri, which clears any picture left over
        // from a recycled row.
        val avatars = (if (extras) row?.avatars else null) ?: emptyList()
        val side = ceil(density * CarryDayRowGeometry.AVATAR_SIZE).toInt()
        for (i in avatarPictures.indices) {
            avatarPictures[i].setUri(avatars.getOrNull(i)?.uri, side)
        }

        // The spinner only runs for the "u" chip state. Any other state, or no chip at all, stops
        // it.
        if (chip?.state != "u") stopSpinner()

        // A palette change recolours a spinner that already exists; `makeSpinner` applies the same
        // filter to a new one.
        spinner?.colorFilter = PorterDuffColorFilter(palette.onMedia, PorterDuff.Mode.SRC_IN)

        // Invalidating also makes the next `onDraw` arrange the row.
        invalidate()
    }

    /** Drop everything transient. */
    fun rest() {
        // Resets every animation input so a recycled view starts still and flat.
        stopSpinner()
        tick = null
        pulse = 0f
        // Through `setLift`, so a lift of zero also drops the shadow bitmap.
        setLift(0f)
    }

    // ------------------------------------------------------------------ Layout

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The shadow bitmap was recorded at the old size and the whole arrangement depends on
        // width and height, so both are rebuilt.
        stale = true
        dropShadow()
    }

    /** A detached view must not keep the spinner running. */
    override fun onDetachedFromWindow() {
        // Stopping the animatable here keeps it from running while detached; `drawSpinner`
        // restarts it when the view is attached and draws again.
        stopSpinner()
        super.onDetachedFromWindow()
    }

    /** What is at [x],[y]. */
    fun region(x: Float, y: Float): Region {
        // A view with no row or in editing mode reports NONE for every press.
        val row = row ?: return NOWHERE
        if (editing) return NOWHERE
        // Hit tests may arrive before any draw, so the geometry is settled first.
        settle()
        when (row.kind) {
            CarryDayRowModel.Kind.TASK -> {
                // The chip accepts presses 6dp outside its square on each side.
                val slop = px(CarryDayRowGeometry.CHIP_HIT_SLOP)
                // Checkbox bounds are tested in dp, so view pixels are divided by density first.
                if (CarryDayRowGeometry.isCheckboxHit(x / density, y / density)) return Region(Part.CHECKBOX)
                if (chip != null && x >= chipLeft - slop && x <= chipLeft + chipSide + slop &&
                    y >= chipTop - slop && y <= chipTop + chipSide + slop
                ) return Region(Part.CHIP)
                // The order matters: checkbox, then chip, then links. Anything else on a task
                // counts as the surface.
                val link = linkIndex(row, x, y)
                if (link >= 0) return Region(Part.LINK, link)
                return SURFACE
            }
            CarryDayRowModel.Kind.TOGGLE -> return Region(Part.TOGGLE)
            CarryDayRowModel.Kind.NOTE -> return SURFACE
            CarryDayRowModel.Kind.BOOKMARK -> {
                val title = titleLayout
                // Only the label's laid-out width and one-line height count; a press on the rule
                // or in the padding of a bookmark returns NONE.
                if (title != null && CarryDayRowGeometry.isBookmarkLabelHit(
                        x / density,
                        y / density,
                        title.width / density,
                        heightOf(title, 1) / density,
                    )
                ) return Region(Part.LABEL)
                return NOWHERE
            }
        }
    }

    /**
     * The index of the link under ([x], [y]) in the title, or -1. [CarryDayRowModel.links]
     * holds start/end offset pairs; when ranges overlap, the narrowest one wins.
     */
    private fun linkIndex(row: CarryDayRowModel, x: Float, y: Float): Int {
        val title = titleLayout
        if (title == null || row.links.isEmpty() || title.lineCount <= 0) return -1
        // The press is made relative to the title layout's origin before querying lines and
        // offsets.
        val lx = (x - titleLeft).toInt()
        val ly = (y - titleTop).toInt()
        // Above or below the title there is no link either.
        if (ly < 0 || ly >= title.height) return -1
        val line = title.getLineForVertical(ly)
        // Outside a line's ink extent there is no link, even though the offset lookup would clamp
        // to the nearest character.
        if (lx < title.getLineLeft(line).toInt() || lx > title.getLineRight(line).toInt()) return -1
        // If the offset lookup throws, the press resolves to no link.
        val at = try {
            title.getOffsetForHorizontal(line, lx.toFloat())
        } catch (_: ArrayIndexOutOfBoundsException) {
            return -1
        }
        var best = -1
        var bestLen = Int.MAX_VALUE
        var i = 0
        // Walks start/end pairs; an odd trailing value is ignored.
        while (i + 1 < row.links.size) {
            val start = row.links[i]
            val end = row.links[i + 1]
            // Ends are inclusive and ties go to the later pair. Example: links [0,10,4,8] with
            // offset 6 first picks pair 0 (length 10), then pair 1 (length 4), so it returns 1.
            if (at in start..end && end - start <= bestLen) {
                bestLen = end - start
                best = i / 2
            }
            i += 2
        }
        return best
    }

    /**
     * The chip's rect in view coordinates, or null when there is none.
     */
    fun thumbBox(): RectF? {
        // Returns null for an empty view without arranging it; otherwise settles so the rect is
        // current.
        if (row == null) return null
        settle()
        val chip = chip ?: return null
        return RectF(chipLeft, chipTop, chipLeft + chipSide, chipTop + chipSide)
    }

    // ------------------------------------------------------------------ Animation inputs

    private var tick: Tick? = null

    fun setTick(next: Tick?) {
        // Two nulls in a row skip the invalidate; any non-null tick always repaints.
        if (next == null && tick == null) return
        tick = next
        invalidate()
    }

    /**
     * Starts at 0.6 and is clamped by the setter; `drawRow` fades the handle's hint ink by it.
     */
    private var handleOpacity = CarryDayRowGeometry.DRAG_HANDLE_REST_OPACITY

    /** 0..1 opacity of the drag handle. */
    fun setHandleOpacity(value: Float) {
        val next = value.coerceIn(0f, 1f)
        if (next == handleOpacity) return
        handleOpacity = next
        invalidate()
    }

    private var badgeProgress = 1f
    private var fillProgress = 1f
    private var marksStill = false

    /** 0..1 progress of the TASK's badge and of its ring's fill. */
    fun setMarks(badge: Float, fill: Float, still: Boolean) {
        // Nothing is invalidated when all three inputs are unchanged.
        if (badge == badgeProgress && fill == fillProgress && still == marksStill) return
        // Only re-place the row when the badge's share of the room changes.
        val dirty = CarryDayRowGeometry.badgeRoomShare(badgeProgress, this.marksStill) !=
            CarryDayRowGeometry.badgeRoomShare(badge, still)
        // The dirty check above compares the old stored values with the new ones, so these
        // assignments must come after it.
        badgeProgress = badge
        fillProgress = fill
        marksStill = still
        // Without a badge there is no room to re-place, so only a repaint is needed.
        if (dirty && badgeLayout != null) roomStale = true
        invalidate()
    }

    private var chevronTurn: Float? = null

    /** 0..1: shut to open. Only toggle rows take it. */
    fun setChevronTurn(open: Float) {
        // Values sent to a non-toggle row are dropped, so the stored turn stays null and the
        // chevron uses its arranged angle.
        if (row?.kind != CarryDayRowModel.Kind.TOGGLE) return
        if (chevronTurn == open) return
        chevronTurn = open
        invalidate()
    }

    private var pulse = 0f

    /**
     * The 0..1 pulse of the new dot. Returns whether there IS one to pulse; a row with
     * no such dot holds at 0.
     */
    fun setPulse(next: Float): Boolean {
        // A row has a dot to pulse only outside editing and when the model carries a new-item ink.
        val has = !editing && row?.newInk != null
        // A row without a dot is pinned to 0 even if the caller keeps animating.
        val value = if (has) next else 0f
        if (value == pulse) return has
        pulse = value
        invalidate()
        return has
    }

    private var lift = 0f

    /** 0..1: lifted off the page; a lifted row draws a shadow. */
    fun setLift(next: Float) {
        // Values are clamped to 0..1 before the change check, so repeated out-of-range values do
        // not repaint.
        val value = next.coerceIn(0f, 1f)
        if (value == lift) return
        lift = value
        // Back on the page, no shadow is drawn, so the bitmap is released now instead of being
        // kept.
        if (value == 0f) dropShadow()
        invalidate()
    }

    // ------------------------------------------------------------------ Text

    /** An antialiased paint with subpixel, linear text. */
    private fun textPaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // Subpixel and linear text keep glyph positions proportional at fractional sizes.
        isSubpixelText = true
        isLinearText = true
    }

    /** The floored room the current task or note title was wrapped at. */
    private var titleRoom = 0

    /** Sets a paint's face, size, colour and tracking (in px, stored as an em ratio). */
    private fun TextPaint.wear(face: Typeface, sizePx: Float, ink: Int, trackingPx: Float = 0f) {
        // The paints are shared across rows and row kinds, so every property that any row sets is
        // set again here.
        typeface = face
        textSize = sizePx
        color = ink
        // Android stores tracking in ems. Example: 1.65px of tracking at a 33px size becomes 0.05.
        letterSpacing = if (sizePx > 0f) trackingPx / sizePx else 0f
        // Cleared so a paint last styled by `wearMono` loses its tabular figures.
        fontFeatureSettings = null
    }

    /** [wear] with tabular figures. */
    private fun TextPaint.wearMono(face: Typeface, sizePx: Float, ink: Int, trackingPx: Float = 0f) {
        wear(face, sizePx, ink, trackingPx)
        // Turns on the OpenType tabular-figures feature, so digits share one width and times line
        // up.
        fontFeatureSettings = CarryDayRowType.MONO_FEATURES
    }

    /** A dp tracking, scaled with the display's font scale. */
    private fun trackingPx(trackingDp: Float): Float =
        px(trackingDp) * (if (display.fontScale > 0f) display.fontScale else 1f)

    /**
     * Wrap [text] in [room], show [maxLines], and elide the end. A room at or above
     * [UNBOUNDED] lays the text out at its own width; a [maxLines] of 0 sets no limit.
     */
    private fun fit(text: CharSequence, paint: TextPaint, room: Float, maxLines: Int): StaticLayout {
        // The text's natural one-line width, rounded up so it is not wrapped by rounding.
        val intrinsic = ceil(Layout.getDesiredWidth(text, paint)).toInt()
        // Example: natural width 240.3 gives 241; a room of 180.7 floors to 180, so the layout is
        // 180 wide. A negative room gives width 0, which `drawText` then skips.
        val width = if (room >= UNBOUNDED) intrinsic else maxOf(0, minOf(intrinsic, floor(room).toInt()))
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(INCLUDE_FONT_PADDING)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
        // Ellipsizing applies only with a line limit, and the limit counts the ellipsized last
        // line.
        if (maxLines > 0) builder.setEllipsize(TextUtils.TruncateAt.END).setMaxLines(maxLines)
        // That builder option exists only from API 28; it gives lines using fallback fonts room
        // for those fonts' ascent and descent.
        if (Build.VERSION.SDK_INT >= 28) builder.setUseLineSpacingFromFallbacks(true)
        return builder.build()
    }

    /**
     * Whether [layout] can be kept for [room]: the floored room is the one it was wrapped
     * at, or the layout is narrower than that and still fits.
     */
    private fun keepsTitle(layout: StaticLayout, room: Float): Boolean {
        // Example: a title wrapped at room 180 that came out 150 wide is kept for room 200.9 (fit
        // 200 ≥ 150). It is rebuilt for room 140, which is narrower than the text.
        val fit = floor(room).toInt()
        return fit == titleRoom || (layout.width < titleRoom && fit >= layout.width)
    }

    /** The bottom of the last shown line, with at most [maxLines] lines (0 for all). */
    private fun heightOf(layout: Layout, maxLines: Int): Int {
        var count = layout.lineCount
        if (maxLines > 0) count = minOf(maxLines, count)
        // Uses the last shown line's bottom, so a layout limited to one line reports one line's
        // height even if it holds more.
        return if (count > 0) layout.getLineBottom(count - 1) else 0
    }

    private fun drawText(canvas: Canvas, layout: Layout?, left: Float, top: Float) {
        // Null layouts and zero-width ones from exhausted room are skipped.
        if (layout == null || layout.width <= 0) return
        canvas.save()
        canvas.translate(left, top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawCentred(canvas: Canvas, text: String, paint: TextPaint, cx: Float, cy: Float) {
        val metrics = paint.fontMetrics
        // Puts the baseline so the ascent-to-descent band is centred on `cy`. Example: ascent -20
        // and descent 6 give a baseline at cy + 7.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, paint)
    }

    // ------------------------------------------------------------------ Drawing

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val row = row ?: return
        // A view that has not been sized yet draws nothing and does not arrange.
        if (width <= 0 || height <= 0) return
        settle()
        // The shadow goes first so the sweep and the row itself paint over it.
        if (lift > 0f) drawShadow(canvas, row)
        drawSweep(canvas, row)
        drawRow(canvas, row)
    }

    /**
     * The blurred drop-shadow bitmap, and where to draw it. Recorded at this view's own
     * size in its own coordinates.
     */
    private var shadow: Bitmap? = null
    private val shadowAt = IntArray(2)

    private fun drawShadow(canvas: Canvas, row: CarryDayRowModel) {
        val bitmap = shadow ?: run {
            // Alpha-only: the shadow needs only the row's coverage, not its colours.
            val made = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
            // The row is drawn a second time into the bitmap, so the shadow follows the row's
            // exact shapes and text.
            drawRow(Canvas(made), row)
            val mask = px(CarryDayRowGeometry.DRAG_LIFT_SHADOW_RADIUS)
            val paint = Paint().apply {
                // The blur radius is derived from 8dp and is never below 1px.
                maskFilter = BlurMaskFilter(max(1f, (mask - 0.5f) / 0.57735f), BlurMaskFilter.Blur.NORMAL)
            }
            // The blurred alpha extends past the row's bounds; `shadowAt` receives the offset at
            // which it must be drawn, typically negative.
            val blurred = made.extractAlpha(paint, shadowAt)
            // Only the blurred copy is kept.
            made.recycle()
            blurred.also { shadow = it }
        }
        // The cached mask is tinted per draw, so a change in lift only changes alpha. Example: a
        // lift of 1 gives black at 15%.
        shadowPaint.color = fadedColor(Color.BLACK, lift * CarryDayRowGeometry.DRAG_LIFT_SHADOW_OPACITY)
        canvas.drawBitmap(bitmap, shadowAt[0].toFloat(), shadowAt[1].toFloat(), shadowPaint)
    }

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private fun dropShadow() {
        shadow?.recycle()
        shadow = null
    }

    private fun drawRow(canvas: Canvas, row: CarryDayRowModel) {
        // Time, title — arranged around the band centre.
        if (showsCapsule) {
            // The overdue capsule's corner is 10dp but never more than half its height, so a short
            // capsule becomes a pill.
            val radius = minOf(px(CarryDayRowGeometry.OVERDUE_RADIUS), capsule.height() / 2)
            canvas.drawRoundRect(capsule, radius, radius, fill(palette.overdueFill))
        }
        drawText(canvas, timeLayout, timeLeft, timeTop)
        drawText(canvas, titleLayout, titleLeft, titleTop)

        // The end lane, right to left: chip, avatars, planned-or-badge.

        chip?.let { drawChip(canvas, it) }
        if (avatarCount > 0) drawAvatars(canvas, row)

        // Strikes are drawn after the title, chip and avatars, so the line lies over the title
        // text.
        drawStrikes(canvas, row)

        drawText(canvas, plannedLayout, plannedLeft, plannedTop)

        badgeLayout?.let { badge ->
            val shown = CarryDayRowGeometry.badgeInkShare(badgeProgress, marksStill, badge.width / density)
            if (shown > 0f) {
                // While it animates, the badge slides in from 6dp to the right; at a progress of
                // 0.5 the offset is 3dp.
                val dx = if (marksStill) 0f else (1f - badgeProgress) * px(CarryDayRowGeometry.BADGE_SLIDE)
                badgePaint.color = fadedColor(palette.secondaryInk, shown)
                drawText(canvas, badge, badgeLeft + dx, badgeTop)
            }
        }

        // The mark: ring, check, dot or glyph.
        drawMark(canvas)

        // The drag handle.
        if (showsHandle) {
            // Handle dots are 18dp, faded by the handle opacity set from outside.
            CarryDayRowGlyphs.dragDots.draw(canvas, shape, handleLeft, handleTop, px(CarryDayRowGeometry.DRAG_HANDLE_ICON_SIZE), fadedColor(palette.hintInk, handleOpacity))
        }

        leadGlyph?.let { glyph ->
            glyph.draw(
                canvas,
                shape,
                leadGlyphLeft,
                leadGlyphTop,
                leadGlyphSide,
                leadGlyphColor,
                chevronTurn?.let { 90f - it * 180f } ?: leadGlyphTurn,
            )
        }

        // The rule after a bookmark's or toggle's label.
        if (showsLine && line.width() > 0f) canvas.drawRect(line, fill(palette.line))

        // The new-item dot: it grows to 1.4x and fades to 0.65 as the pulse runs.
        newDotInk?.let { ink ->
            val size = px(CarryDayRowGeometry.NEW_DOT_SIZE)
            // The dot sits at a fixed 10.5dp from the left, vertically centred on the snapped row
            // middle.
            val half = size / 2
            val cx = px(CarryDayRowGeometry.NEW_DOT_CENTRE)
            val cy = snap(height / 2f - half) + half
            // Example: a pulse of 0.5 scales the radius by 1.2 and the opacity by 0.825; a full
            // pulse gives 1.4 and 0.65.
            canvas.drawCircle(cx, cy, half * (1f + pulse * (CarryDayRowGeometry.NEW_DOT_PULSE_SCALE - 1f)), fill(fadedColor(ink, 1f + pulse * (CarryDayRowGeometry.NEW_DOT_PULSE_OPACITY - 1f))))
        }
    }

    /**
     * The strikethrough, drawn as far as the tick's strike (or fully when completed);
     * on two lines the first fills before the second starts.
     */
    private fun drawStrikes(canvas: Canvas, row: CarryDayRowModel) {
        // Only tasks set strikes, so other kinds return here.
        if (strikeCount <= 0) return
        // A running tick drives the strike; otherwise a completed task shows it fully and an open
        // task shows none.
        val progress = (tick?.strike
            ?: if (row.completed) 1f else 0f).coerceIn(0f, 1f)
        if (progress <= 0f) return
        for (i in 0 until strikeCount) {
            val share = when {
                strikeCount <= 1 -> progress
                i == 0 -> min(progress * 2f, 1f)
                else -> max(progress * 2f - 1f, 0f)
            }
            if (share <= 0f) continue
            val strike = strikes[i]
            // The strike grows from the title's left edge to the share of its measured width.
            box.set(strike.left, strike.top, strike.left + strike.width() * share, strike.bottom)
            canvas.drawRect(box, fill(strikeColor))
        }
    }

    private fun drawSweep(canvas: Canvas, row: CarryDayRowModel) {
        val tick = tick ?: return
        // The wash only exists strictly between 0 and 1, so it never lingers at the start or end
        // of a tick.
        val sweep = tick.sweep.takeIf { it > 0f && it < 1f } ?: return
        val bleed = px(11f)
        val breath = px(1f)
        // The tile is inset 11dp horizontally and 1dp vertically, and a row too small for that
        // gets no wash.
        val w = width - 2 * bleed
        val h = height - 2 * breath
        if (w <= 0 || h <= 0) return

        // The gradient band is 1.6 times the tile's width, so its feathered edges never both fit
        // inside the tile.
        val band = w * CarryDayRowGeometry.SWEEP_BAND_SCALE
        val tint = CarryDayRowColor.parse(row.colorHex) ?: palette.sweep
        // The palette's sweep alpha is the peak; the feather lives in the STOPS.
        val peak = Color.alpha(palette.sweep)

        var shader = cachedSweep
        // The gradient is rebuilt only when its colour, peak alpha, direction or band width
        // changes; otherwise only its matrix moves.
        if (shader == null || sweepTint != tint || sweepPeak != peak ||
            sweepForward != tick.forward || sweepBandWidth != band
        ) {
            val stops = CarryDayRowGeometry.SWEEP_STOPS
            val colors = IntArray(stops.size) { i ->
                (tint and 0x00FFFFFF) or (Math.round(peak * stops[i].second) shl 24)
            }
            val positions = FloatArray(stops.size) { i -> stops[i].first }
            // A backward tick mirrors the gradient, so its leading edge faces left.
            shader = LinearGradient(
                if (tick.forward) 0f else band,
                0f,
                if (tick.forward) band else 0f,
                0f,
                colors,
                positions,
                Shader.TileMode.CLAMP,
            ).also {
                cachedSweep = it
                sweepTint = tint
                sweepPeak = peak
                sweepForward = tick.forward
                sweepBandWidth = band
            }
        }

        // Travel runs from fully off the left edge to fully off the right. Example: w 300 and band
        // 480 move the band from -480 at sweep 0 to 300 at sweep 1.
        val travel = -band + (w + band) * sweep
        // Backward reverses the travel: with the same numbers, `at` runs from 300 down to -480.
        val at = if (tick.forward) travel else w - band - travel
        // The bleed is added back, because the travel is measured inside the inset tile.
        sweepMatrix.setTranslate(at + bleed, 0f)
        shader!!.setLocalMatrix(sweepMatrix)
        sweepPaint.shader = shader
        // Hold, then fade out over the last stretch.
        val dim = if (sweep < CarryDayRowGeometry.SWEEP_FADE_START) 1f else 1f - (sweep - CarryDayRowGeometry.SWEEP_FADE_START) / 0.38f
        sweepPaint.alpha = (255f * dim.coerceIn(0f, 1f)).roundToInt()
        // Drawn as the row's rounded tile, inset by the bleed.
        box.set(bleed, breath, w + bleed, breath + h)
        // The row's corner radius, limited to half the tile's height.
        val radius = minOf(px(CarryDayRowGeometry.rowRadius()), h / 2)
        canvas.drawRoundRect(box, radius, radius, sweepPaint)
    }

    /**
     * The mark in its box at [markLeft]/[markTop]: the ring (dashed when read-only) with
     * its trailing-fill wedge, the dot, and the mark glyph.
     */
    private fun drawMark(canvas: Canvas) {
        val half = markSize / 2f
        val cx = markLeft + half
        val cy = markTop + half
        if (showsRing) {
            // Insetting by half the stroke keeps the whole stroke inside the mark box, so its
            // outer edge lies on `markSize`.
            val inset = ringStroke / 2f
            box.set(markLeft + inset, markTop + inset, markLeft + markSize - inset, markTop + markSize - inset)
            shape.style = Paint.Style.STROKE
            shape.strokeWidth = ringStroke
            shape.strokeCap = Paint.Cap.BUTT
            shape.strokeJoin = Paint.Join.MITER
            // Null unless the task is read-only; reset straight after so later strokes are solid.
            shape.pathEffect = ringDashes
            shape.color = markColor
            val corner = half - inset
            canvas.drawRoundRect(box, corner, corner, shape)
            shape.pathEffect = null
            // Still marks skip the grow animation; the tiny floor keeps the radius positive while
            // animating.
            val grown = if (marksStill) 1f else max(0.001f, fillProgress)
            // The wedge keeps a 1.5dp gap inside the ring. Example: at density 2, half 26 and
            // stroke 5 give a full radius of 26 - 5 - 3 = 18px.
            val radius = (half - ringStroke - px(CarryDayRowGeometry.TRAILING_FILL_GAP)) * grown
            if (wedgeFraction > 0f && radius > 0f) {
                // Still marks show fill progress as fading opacity, not as a growing radius.
                fill(if (marksStill) fadedColor(markColor, fillProgress.coerceIn(0f, 1f)) else markColor)
                if (wedgeFraction >= 1f) {
                    canvas.drawCircle(cx, cy, radius, shape)
                } else {
                    // Starts at 12 o'clock and sweeps clockwise as a pie slice: a fraction of 0.25
                    // draws a quarter.
                    canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90f, 360f * wedgeFraction, true, shape)
                }
            }
        }
        if (dotSize > 0f) {
            // Notes draw this dot instead of a ring; `markDim` fades it for uncoloured or archived
            // notes.
            canvas.drawCircle(cx, cy, dotSize / 2f, fill(fadedColor(markColor, markDim)))
        }
        markGlyph?.draw(canvas, shape, markGlyphLeft, markGlyphTop, markGlyphSide, fadedColor(markGlyphColor, markDim))
    }

    // ------------------------------------------------------------------ Geometry fields

    private var titleLayout: StaticLayout? = null
    private var timeLayout: StaticLayout? = null
    private var chip: CarryDayRowChip? = null
    private var chipLeft = 0f
    private var chipTop = 0f
    private var chipSide = 0f
    private var fileLabelLayout: StaticLayout? = null

    private var avatarCount = 0
    private var avatarsLeft = 0f
    private var avatarsTop = 0f
    private var overflowLayout: StaticLayout? = null
    private var badgeLayout: StaticLayout? = null
    private var badgeLeft = 0f
    private var badgeTop = 0f
    private var plannedLayout: StaticLayout? = null
    private var plannedLeft = 0f
    private var plannedTop = 0f
    private var titleLeft = 0f
    private var titleTop = 0f
    private var timeLeft = 0f
    private var timeTop = 0f

    /**
     * Two rectangles, because a task title shows at most two lines.
     */
    private val strikes: Array<RectF> = Array(2) { RectF() }
    private var strikeCount = 0
    private var strikeColor = 0

    private val capsule = RectF()
    private var showsCapsule = false

    /**
     * Each picture's callback invalidates this view, so a finished load repaints the row.
     */
    private val chipPicture = CarryDayRowPicture(context) { invalidate() }
    private val chipCover = Cover()
    /**
     * Three slots, matching the three avatars `arrangeTask` allows; slot `i` loads avatar `i`.
     */
    private val avatarPictures: Array<CarryDayRowPicture> =
        Array(3) { CarryDayRowPicture(context) { invalidate() } }
    /**
     * One cover per slot, so each avatar keeps its own cached shader.
     */
    private val avatarCovers: Array<Cover> = Array(3) { Cover() }

    private var showsHandle = false
    private var handleLeft = 0f
    private var handleTop = 0f

    private val line = RectF()
    private var showsLine = false

    // The leading glyph of the toggle/bookmark layouts.
    private var leadGlyph: CarryDayRowGlyph? = null
    private var leadGlyphLeft = 0f
    private var leadGlyphTop = 0f
    private var leadGlyphSide = 0f
    private var leadGlyphColor = 0
    private var leadGlyphTurn = 0f

    // The mark.
    private var markGlyph: CarryDayRowGlyph? = null
    private var markLeft = 0f
    private var markTop = 0f
    private var markSize = 0f
    private var markGlyphLeft = 0f
    private var markGlyphTop = 0f
    private var markGlyphSide = 0f
    private var markGlyphColor = 0
    private var markGlyphLeads = false
    /**
     * Null while editing or when the model's new-item ink does not parse.
     */
    private var newDotInk: Int? = null
    private var markColor = 0
    /**
     * Fraction of the ring filled by the trailing wedge; 0 draws none and 1 or more draws a full
     * disc.
     */
    private var wedgeFraction = 0f
    private var showsRing = false
    private var ringStroke = 0f
    private var ringDashes: DashPathEffect? = null
    private var dotSize = 0f
    /**
     * Alpha factor for the note dot and mark glyph; only notes set it below 1.
     */
    private var markDim = 1f

    /**
     * Sets the glyph the mark draws. A leading glyph sits at the mark's left edge;
     * otherwise it is centred in the mark's box.
     */
    private fun setMarkGlyph(glyph: CarryDayRowGlyph, side: Float, color: Int, leads: Boolean = true) {
        // Only the size and colour are stored here; `placeTaskOrNote` positions the glyph once the
        // mark box is known.
        markGlyph = glyph
        markGlyphSide = side
        markGlyphColor = color
        markGlyphLeads = leads
    }

    private fun setLeadGlyph(
        glyph: CarryDayRowGlyph,
        side: Float,
        color: Int,
        left: Float,
        top: Float,
        turn: Float = 0f,
    ) {
        // Unlike the mark glyph, the lead glyph is given its final position by the caller.
        leadGlyph = glyph
        leadGlyphSide = side
        leadGlyphColor = color
        leadGlyphLeft = left
        leadGlyphTop = top
        leadGlyphTurn = turn
    }

    // The sweep's cached brush.
    private var cachedSweep: LinearGradient? = null
    private var sweepTint = 0
    private var sweepPeak = -1
    private var sweepForward = true
    private var sweepBandWidth = 0f
    private val sweepMatrix = Matrix()
    private val sweepPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

    // ------------------------------------------------------------------ The one place that arranges

    /** Set when the badge's room changed; [settle] then re-places a task or note. */
    private var roomStale = false

    /**
     * Arranges the row if it is stale, or re-places a task or note whose room changed,
     * before any caller reads a rectangle.
     */
    private fun settle() {
        // A full re-arrange takes priority; otherwise a changed badge room only re-places the end
        // lane and title, and the title layout is reused when its wrap width still fits.
        if (stale) arrange() else if (roomStale) {
            roomStale = false
            // The shadow recorded the old positions.
            dropShadow()
            placeTaskOrNote(width.toFloat(), height / 2f)
        }
    }

    /** Lays the row out from scratch against the view's current size. */
    private fun arrange() {
        // Cleared before the early returns, so a row or view with no size is not re-arranged on
        // every call until `configure` or a size change marks it stale again.
        stale = false
        roomStale = false

        // Reset every field so nothing carries over from the previous row.
        showsRing = false; wedgeFraction = 0f; dotSize = 0f; markDim = 1f; markGlyph = null
        timeLayout = null; showsCapsule = false
        titleLayout = null
        strikeCount = 0
        chip = null; fileLabelLayout = null
        avatarCount = 0; overflowLayout = null
        badgeLayout = null; plannedLayout = null
        showsHandle = false; showsLine = false; leadGlyph = null
        newDotInk = null

        val row = row ?: return
        val w = width.toFloat()
        val midY = height / 2f
        // A zero width or height leaves everything cleared.
        if (w <= 0f || midY <= 0f) return
        // The display's font scale is mapped through the geometry's row scale, not used directly.
        val scale = CarryDayRowGeometry.rowFontScale(display.fontScale)
        val listColor = CarryDayRowColor.parse(row.colorHex)
        // Editing turns off dragging for the whole list, and toggle rows never show a handle.
        val listDraggable = display.dragEnabled && !editing
        newDotInk = if (editing) null else CarryDayRowColor.parse(row.newInk)
        showsHandle = listDraggable && row.draggable && row.kind != CarryDayRowModel.Kind.TOGGLE

        when (row.kind) {
            CarryDayRowModel.Kind.TOGGLE -> arrangeToggle(row, scale, w, midY)
            CarryDayRowModel.Kind.NOTE -> {
                arrangeNote(row, listColor, scale)
                placeTaskOrNote(w, midY)
            }
            CarryDayRowModel.Kind.BOOKMARK -> arrangeBookmark(row, scale, w, midY)
            CarryDayRowModel.Kind.TASK -> {
                arrangeTask(row, listColor, scale)
                placeTaskOrNote(w, midY)
            }
        }
    }

    /** The TASK's line: checkbox ring, time, title, chip, avatars, then planned or badge. */
    private fun arrangeTask(row: CarryDayRowModel, listColor: Int?, scale: Float) {
        // The list colour tints the ring, wedge and check; without one, the palette's ring colour
        // is used.
        markColor = listColor ?: palette.ring
        when {
            // Editing replaces the ring with a pencil and completion with a check, so neither
            // shows a ring, dashes or wedge.
            editing -> setMarkGlyph(CarryDayRowGlyphs.pencil, px(CarryDayRowGeometry.EDIT_ICON_SIZE), palette.secondaryInk)
            row.completed -> setMarkGlyph(CarryDayRowGlyphs.check, px(CarryDayRowGeometry.CHECKBOX_SIZE), markColor)
            else -> {
                showsRing = true
                // A pinned task's ring is drawn at 6.5dp instead of 2.5dp.
                ringStroke = px(if (row.pinned) CarryDayRowGeometry.CHECKBOX_PINNED_STROKE else CarryDayRowGeometry.CHECKBOX_STROKE)
                // A read-only task's ring is dashed.
                ringDashes = if (row.readOnly) {
                    // Dash and gap are three strokes long. Example: a 5px stroke gives 15px dashes
                    // with 15px gaps.
                    val unit = ringStroke * CarryDayRowGeometry.CHECKBOX_DASH_STROKES
                    DashPathEffect(floatArrayOf(unit, unit, unit, unit), 0f)
                } else null
                // The wedge only shows when the display allows it and the model's fill is
                // positive.
                if (display.trailingFill && row.trailingFill > 0f) wedgeFraction = row.trailingFill
            }
        }

        if (!row.time.isNullOrEmpty()) {
            timePaint.wearMono(
                if (row.overdue) CarryDayRowType.monoSemibold(context) else CarryDayRowType.mono(context),
                fontPx(CarryDayRowGeometry.TIME_FONT_SIZE, scale),
                if (row.overdue) palette.overdueInk else palette.secondaryInk,
            )
            // The time is laid out at its natural width and never wraps.
            timeLayout = fit(row.time, timePaint, UNBOUNDED, 0)
            // Only an overdue time sits in a capsule, and it also uses the semibold face and
            // overdue ink.
            showsCapsule = row.overdue
        }

        val ink = if (row.completed) palette.doneInk else palette.ink
        // Tracking is -0.0067 times the size in pixels, which `wear` turns back into a fixed
        // -0.0067 em.
        titlePaint.wear(CarryDayRowType.user(context), fontPx(CarryDayRowGeometry.TITLE_FONT_SIZE, scale), ink, trackingPx = -0.0067f * fontPx(CarryDayRowGeometry.TITLE_FONT_SIZE, scale))
        // Titles reuse the layout while the room allows, so this limit must be set before
        // `placeTaskOrNote` calls `fit`.
        titleMaxLines = CarryDayRowGeometry.TITLE_MAX_LINES
        // The strike takes the title's ink, so a completed task's strike uses the done ink.
        strikeColor = ink

        // The end lane: chip, avatars, planned-or-badge; none of it while editing.
        val chipRow = if (editing) null else row.chip
        if (chipRow != null) {
            chip = chipRow
            if (chipRow.fileLabel != null) {
                // Labels of four or more characters get the smaller size.
                val long = chipRow.fileLabel.length >= CarryDayRowGeometry.CHIP_LABEL_LONG_AT
                fileLabelPaint.wearMono(
                    CarryDayRowType.monoSemibold(context),
                    fontPx(if (long) CarryDayRowGeometry.CHIP_LABEL_LONG_FONT_SIZE else CarryDayRowGeometry.CHIP_LABEL_FONT_SIZE, 1f),
                    palette.onMedia,
                    trackingPx = px(CarryDayRowGeometry.CHIP_LABEL_TRACKING),
                )
                fileLabelLayout = fit(chipRow.fileLabel, fileLabelPaint, UNBOUNDED, 1)
            }
        }
        if (!editing && row.avatars.isNotEmpty()) {
            // At most three avatars; the extra count only shows when the model supplies a positive
            // overflow.
            avatarCount = min(row.avatars.size, CarryDayRowGeometry.AVATAR_MAX)
            if (row.avatarOverflow > 0) {
                overflowPaint.wearMono(CarryDayRowType.mono(context), fontPx(CarryDayRowGeometry.AVATAR_OVERFLOW_FONT_SIZE, scale), palette.secondaryInk)
                // Example: an overflow of 5 is shown as "+5".
                overflowLayout = fit("+${row.avatarOverflow}", overflowPaint, UNBOUNDED, 1)
            }
        }
        if (!editing) {
            // A planned label wins over the badge, and a completed task shows neither; the badge
            // also needs the display option and a positive day count.
            if (!row.planned.isNullOrEmpty() && !row.completed) {
                plannedPaint.wearMono(CarryDayRowType.mono(context), fontPx(13f, scale), palette.linkInk)
                plannedLayout = fit(row.planned, plannedPaint, UNBOUNDED, 0)
            } else if (display.trailingBadge && row.trailingDays > 0) {
                badgePaint.wearMono(CarryDayRowType.mono(context), fontPx(CarryDayRowGeometry.BADGE_FONT_SIZE, scale), palette.secondaryInk)
                // Example: 12 trailing days is shown as "12d".
                badgeLayout = fit("${row.trailingDays}d", badgePaint, UNBOUNDED, 0)
            }
        }
    }

    /** The NOTE's line: bullet, then a one-line title. */
    private fun arrangeNote(row: CarryDayRowModel, listColor: Int?, scale: Float) {
        markColor = listColor ?: palette.secondaryInk
        when {
            editing -> setMarkGlyph(CarryDayRowGlyphs.pencil, px(CarryDayRowGeometry.EDIT_ICON_SIZE), palette.secondaryInk, leads = false)
            row.archived -> setMarkGlyph(CarryDayRowGlyphs.archive, px(CarryDayRowGeometry.NOTE_ICON_SIZE), palette.secondaryInk, leads = false)
            else -> dotSize = px(if (row.pinned) CarryDayRowGeometry.NOTE_DOT_PINNED_SIZE else CarryDayRowGeometry.NOTE_DOT_SIZE)
        }
        // Outside editing, an uncoloured or archived note draws its mark dimmed.
        markDim = if (!editing && (listColor == null || row.archived)) CarryDayRowGeometry.NOTE_DIM_OPACITY else 1f

        val ink = if (row.isPlaceholder) palette.hintInk else palette.ink
        titlePaint.wear(CarryDayRowType.user(context, row.isPlaceholder), fontPx(CarryDayRowGeometry.TITLE_FONT_SIZE, scale), ink, trackingPx = fontPx(CarryDayRowGeometry.TITLE_FONT_SIZE, scale) * -0.0067f)
        // Notes never wrap to a second line.
        titleMaxLines = 1
    }

    private fun placeTaskOrNote(width: Float, midY: Float) {
        val row = row ?: return
        // Both kinds share the same 26dp mark box, snapped to whole pixels.
        markSize = snap(px(CarryDayRowGeometry.CHECKBOX_SIZE))
        markLeft = snap(px(CarryDayRowGeometry.contentLeft()))
        markTop = snap(midY - markSize / 2)
        markGlyph?.let {
            // A leading glyph shares the mark's left edge; other glyphs are centred horizontally
            // in the 26dp box.
            markGlyphLeft = if (markGlyphLeads) markLeft else snap(markLeft + markSize / 2 - markGlyphSide / 2)
            markGlyphTop = snap(midY - markGlyphSide / 2)
        }

        // End lane, right to left.
        var cursor = snap(width - px(CarryDayRowGeometry.contentLeft()))
        if (showsHandle) {
            // With a handle, the lane starts at the handle box's left edge instead of the content
            // inset.
            cursor = snap(px(CarryDayRowGeometry.handleLeft(width / density)))
            placeHandle(cursor, midY)
        }
        plannedLayout?.let {
            plannedLeft = snap(cursor - it.width)
            plannedTop = snap(midY - heightOf(it, 0) / 2f)
            cursor = snap(plannedLeft - px(CarryDayRowGeometry.TRAILING_GAP))
        }
        // The badge reserves room in proportion to its animated presence.
        badgeLayout?.let {
            badgeLeft = snap(cursor - it.width)
            badgeTop = snap(midY - heightOf(it, 0) / 2f)
            // The reserved room scales with the badge's share. Example: cursor 600, badge 40 wide
            // and 8dp = 16px give 56px of room; a share of 0.5 moves the cursor to 572, not 544.
            cursor = snap(cursor - (cursor - badgeLeft + px(CarryDayRowGeometry.TRAILING_GAP)) * CarryDayRowGeometry.badgeRoomShare(badgeProgress, marksStill))
        }
        if (avatarCount > 0) {
            val disc = px(22f)
            // Avatars end at the cursor, with the width of all discs plus any overflow text.
            avatarsLeft = snap(cursor - avatarsWidth())
            avatarsTop = snap(midY - disc / 2f)
            cursor = snap(avatarsLeft - px(CarryDayRowGeometry.TRAILING_GAP))
        }
        if (chip != null) {
            chipSide = snap(px(CarryDayRowGeometry.CHIP_SIZE))
            chipLeft = snap(cursor - chipSide)
            chipTop = snap(midY - chipSide / 2f)
            cursor = snap(chipLeft - px(CarryDayRowGeometry.TRAILING_GAP))
        }

        // Start lane: time, then title.
        var textLeft = snap(px(CarryDayRowGeometry.titleLeft()))
        timeLayout?.let {
            val bandHalf = heightOf(it, 0).toFloat() / 2
            val top = midY - bandHalf
            timeLeft = textLeft
            val timeW = it.width.toFloat()
            timeTop = snap(top)
            // The capsule pads the time by 6dp horizontally and 2dp vertically, and the title
            // starts 8dp past its right edge.
            if (showsCapsule) {
                capsule.set(
                    snap(textLeft - px(CarryDayRowGeometry.OVERDUE_PAD_X)),
                    snap(top - px(CarryDayRowGeometry.OVERDUE_PAD_Y)),
                    snap(textLeft + timeW + px(CarryDayRowGeometry.OVERDUE_PAD_X)),
                    snap(midY + bandHalf + px(CarryDayRowGeometry.OVERDUE_PAD_Y)),
                )
                textLeft = snap(capsule.right + px(CarryDayRowGeometry.TIME_GAP))
            } else {
                textLeft = snap(textLeft + timeW + px(CarryDayRowGeometry.TIME_GAP))
            }
        }
        // The title takes the space between the start lane and the end lane; if the end lane
        // reaches past the start, the room is negative and the title gets width 0.
        val room = cursor - textLeft
        // Keep the current title layout while the room still gives the same wrap.
        val adopted = titleLayout
        titleLayout = if (adopted != null && keepsTitle(adopted, room)) adopted
            else fit(titleText(row), titlePaint, room, titleMaxLines).also {
                // Remembers the floored room this layout was wrapped at, for the next `keepsTitle`
                // check.
                titleRoom = floor(room).toInt()
            }
        titleLeft = textLeft
        // Centred on the height of the lines actually shown, up to the row's line limit.
        titleTop = snap(midY - heightOf(titleLayout!!, titleMaxLines) / 2f)

        if (row.kind == CarryDayRowModel.Kind.TASK) {
            val measured = titleLayout!!
            // One strike per shown line, capped by the two available rectangles.
            val lines = minOf(minOf(measured.lineCount, titleMaxLines), strikes.size)
            // At least one pixel thick.
            val weight = max(1f, snap(px(CarryDayRowGeometry.STRIKE_HEIGHT)))
            for (i in 0 until lines) {
                // Each strike sits half a dp below the middle of its line.
                val top = snap(titleTop + (measured.getLineTop(i) + measured.getLineBottom(i)) / 2f + px(CarryDayRowGeometry.STRIKE_OFFSET))
                strikes[i].set(
                    titleLeft,
                    top,
                    titleLeft + min(measured.getLineWidth(i), measured.width.toFloat()),
                    top + weight,
                )
            }
            strikeCount = lines
        }
    }

    private var titleMaxLines = 1

    /** A bookmark: an uppercase label, then a rule to the end of the row. */
    private fun arrangeBookmark(row: CarryDayRowModel, scale: Float, width: Float, midY: Float) {
        // Copied once, because the getter recomputes it from density.
        val hairline = hairline
        val side = px(CarryDayRowGeometry.ROW_CONTENT_INSET)
        // The label may take at most 60% of the inset lane.
        var laneW = max(0f, (width - side * 2) * CarryDayRowGeometry.DIVIDER_LABEL_MAX_SHARE)

        var left = snap(side)
        if (editing) {
            val glyph = px(CarryDayRowGeometry.DIVIDER_PENCIL_SIZE)
            setLeadGlyph(CarryDayRowGlyphs.pencil, glyph, palette.hintInk, left, snap(midY - glyph / 2))
            left = snap(left + glyph + px(CarryDayRowGeometry.DIVIDER_PENCIL_GAP))
            // The pencil and its 6dp gap come out of the label's lane, not in addition to it.
            laneW = max(0f, laneW - glyph - px(CarryDayRowGeometry.DIVIDER_PENCIL_GAP))
        }
        titlePaint.wear(
            CarryDayRowType.user(context),
            fontPx(CarryDayRowGeometry.DIVIDER_FONT_SIZE, scale),
            if (editing || row.isPlaceholder) palette.hintInk else palette.secondaryInk,
            trackingPx(CarryDayRowGeometry.DIVIDER_TRACKING),
        )
        titleMaxLines = 1
        // The label is shown uppercased in the default locale; hit tests use this uppercased
        // layout's width.
        val label = row.text.uppercase(Locale.getDefault())
        val layout = fit(label, titlePaint, laneW, 1)
        titleLayout = layout
        titleLeft = left
        titleTop = snap(midY - heightOf(layout, 1) / 2f)

        var end = width - side
        if (showsHandle) {
            // The handle box is placed for bookmarks, and the rule stops 38dp earlier to leave it
            // room.
            placeHandle(px(CarryDayRowGeometry.handleLeft(width / density, true)), midY)
            end -= px(CarryDayRowGeometry.DIVIDER_LINE_HANDLE_INSET)
        }
        val start = snap(titleLeft + layout.width + px(CarryDayRowGeometry.DIVIDER_GAP))
        val top = snap(midY - hairline / 2)
        // The rule starts 10dp after the label and runs to the end; `max` keeps its width from
        // going negative when the label reaches the end.
        line.set(start, top, max(start, snap(end)), top + hairline)
        showsLine = true
    }

    /** The divider's label is mono; the rule runs from its end to the row's end. */
    private fun arrangeToggle(row: CarryDayRowModel, scale: Float, width: Float, midY: Float) {
        val hairline = hairline
        val side = px(CarryDayRowGeometry.TOGGLE_CHEVRON_SIZE)
        val chevron = px(CarryDayRowGeometry.ROW_CONTENT_INSET)
        val gap = px(CarryDayRowGeometry.TOGGLE_GAP)

        // The chevron is 14dp, inset 20dp, and points at -90° for an open toggle or 90° for a shut
        // one.
        setLeadGlyph(CarryDayRowGlyphs.chevron, side, palette.muteInk, snap(chevron), snap(midY - side / 2), turn = if (row.open) -90f else 90f)
        // The label starts after the chevron plus an 8dp gap: at density 1, 20 + 14 + 8 = 42px.
        val left = snap(chevron + side + gap)
        titlePaint.wearMono(CarryDayRowType.mono(context), fontPx(CarryDayRowGeometry.TOGGLE_FONT_SIZE, scale), palette.secondaryInk, trackingPx(CarryDayRowGeometry.TOGGLE_TRACKING))
        titleMaxLines = 1
        val room = max(0f, width - chevron - left)
        val layout = fit(row.text, titlePaint, room, 1)
        titleLayout = layout
        titleLeft = left
        titleTop = snap(midY - heightOf(layout, 1) / 2f)

        // The rule starts 12dp after the label and ends 20dp before the right edge, mirroring the
        // chevron's inset.
        val start = snap(titleLeft + layout.width + gap + px(CarryDayRowGeometry.TOGGLE_RULE_GAP))
        val top = snap(midY - hairline / 2)
        line.set(start, top, max(start, snap(width - chevron)), top + hairline)
        showsLine = true
    }

    /** Centres the 18dp handle in the 44dp box that starts at [boxLeft]. */
    private fun placeHandle(boxLeft: Float, midY: Float) {
        val side = px(CarryDayRowGeometry.DRAG_HANDLE_ICON_SIZE)
        // The offset is (44 - 18) / 2 = 13dp from the box's left edge.
        handleLeft = snap(boxLeft + (px(CarryDayRowGeometry.DRAG_HANDLE_SIZE) - side) / 2)
        handleTop = snap(midY - side / 2)
    }

    private fun avatarsWidth(): Float {
        val layout = overflowLayout
        // The overflow text sits 3dp after the discs.
        val overflow = if (layout != null) px(CarryDayRowGeometry.AVATAR_OVERFLOW_GAP) + layout.width else 0f
        return discsWidth() + overflow
    }

    private fun discsWidth(): Float {
        if (avatarCount <= 0) return 0f
        val disc = px(22f)
        // Discs overlap by 6dp. Example: three 22dp discs at density 2 give 44 + 2 × 32 = 108px.
        return disc + (avatarCount - 1) * (disc - px(CarryDayRowGeometry.AVATAR_OVERLAP))
    }

    /**
     * The title as drawn. A task's link ranges pick up colour and underline.
     */
    private fun titleText(row: CarryDayRowModel): CharSequence {
        if (row.kind != CarryDayRowModel.Kind.TASK || row.links.isEmpty()) return row.text
        val text = SpannableString(row.text)
        val linkInk = if (row.completed) palette.doneInk else palette.linkInk
        var i = 0
        while (i + 1 < row.links.size) {
            val start = row.links[i]
            val end = row.links[i + 1]
            // Pairs ending past the text get no spans.
            if (end <= text.length) {
                // Colour and underline use exclusive spans, so text typed at either edge would not
                // inherit them.
                text.setSpan(ForegroundColorSpan(linkInk), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(UnderlineSpan(), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            i += 2
        }
        return text
    }

    /**
     * Every filled shape goes through here, so the shared brush loses any stroke style or dash
     * left from the ring or pill outline.
     */
    private fun fill(color: Int): Paint {
        shape.style = Paint.Style.FILL
        shape.pathEffect = null
        shape.color = color
        return shape
    }

    /**
     * The chip: a file label on its colour, or the thumbnail (with a play glyph for
     * videos); an upload or failure scrim on top; and a count pill when it holds more
     * than one item.
     */
    private fun drawChip(canvas: Canvas, chip: CarryDayRowChip) {
        val side = chipSide
        val corner = px(CarryDayRowGeometry.CHIP_RADIUS)
        box.set(chipLeft, chipTop, chipLeft + side, chipTop + side)
        val cx = box.centerX()
        val cy = box.centerY()
        if (chip.fileLabel != null) {
            // A chip colour that does not parse falls back to the placeholder fill.
            val tint = CarryDayRowColor.parse(chip.fileColor) ?: palette.placeholder
            canvas.drawRoundRect(box, corner, corner, fill(tint))
            fileLabelLayout?.let {
                // The label is clipped to the chip, so a wide label never draws outside the
                // square.
                val save = canvas.save()
                canvas.clipRect(box)
                canvas.translate(cx - it.width / 2f, cy - heightOf(it, 1) / 2f)
                it.draw(canvas)
                canvas.restoreToCount(save)
            }
        } else {
            val bitmap = chipPicture.bitmap
            if (bitmap != null) {
                picturePaint.shader = chipCover.shaderFor(bitmap, box)
                canvas.drawRoundRect(box, corner, corner, picturePaint)
                picturePaint.shader = null
            } else if (chip.thumb == null || chipPicture.failed) {
                canvas.drawRoundRect(box, corner, corner, fill(palette.placeholder))
            }
            // The play glyph is left out under the "u" and "f" scrims.
            if (chip.video && chip.state != "u" && chip.state != "f") {
                canvas.drawCircle(cx, cy, px(CarryDayRowGeometry.CHIP_PLAY_DISC) / 2f, fill(fadedColor(Color.BLACK, CarryDayRowGeometry.CHIP_PLAY_DISC_ALPHA)))
                val playW = px(CarryDayRowGeometry.CHIP_PLAY_GLYPH_WIDTH)
                val playH = px(CarryDayRowGeometry.CHIP_PLAY_GLYPH_HEIGHT)
                // The triangle is shifted 1dp right so it looks centred in the 16dp disc.
                val playLeft = cx - playW / 2f + px(CarryDayRowGeometry.CHIP_PLAY_GLYPH_NUDGE)
                playGlyph.reset()
                playGlyph.moveTo(playLeft, cy - playH / 2f)
                playGlyph.lineTo(playW + playLeft, cy)
                playGlyph.lineTo(playLeft, playH / 2f + cy)
                playGlyph.close()
                canvas.drawPath(playGlyph, fill(palette.onMedia))
            }
        }
        // The "u" state adds the upload scrim and the spinner; "f" adds the failed scrim and a
        // centred "!". Other states add nothing.
        when (chip.state) {
            "u" -> {
                canvas.drawRoundRect(box, corner, corner, fill(palette.uploadScrim))
                drawSpinner(canvas, cx, cy)
            }
            "f" -> {
                canvas.drawRoundRect(box, corner, corner, fill(palette.failedScrim))
                failedPaint.wear(CarryDayRowType.failedGlyph(context), fontPx(CarryDayRowGeometry.CHIP_FAILED_FONT_SIZE, 1f), palette.onMedia)
                drawCentred(canvas, "!", failedPaint, cx, cy)
            }
        }
        // The count pill only appears for more than one item.
        if (chip.count > 1) {
            val count = chip.count.toString()
            countPaint.wearMono(CarryDayRowType.monoSemibold(context), fontPx(CarryDayRowGeometry.CHIP_BADGE_FONT_SIZE, 1f), palette.onMedia)
            val pillH = px(CarryDayRowGeometry.CHIP_BADGE_HEIGHT)
            val ring = px(CarryDayRowGeometry.CHIP_BADGE_BORDER)
            // The pill is at least as wide as it is tall, so a single digit gives a circle; longer
            // counts add 4dp padding plus the ring on each side.
            val pillW = max(pillH, ceil(countPaint.measureText(count)) + 2f * (px(CarryDayRowGeometry.CHIP_BADGE_PAD_X) + ring))
            // The pill overhangs the chip's bottom-right corner by 3dp.
            val right = chipLeft + side + px(CarryDayRowGeometry.CHIP_BADGE_OVERHANG)
            val bottom = chipTop + side + px(CarryDayRowGeometry.CHIP_BADGE_OVERHANG)
            box.set(snap(right - pillW), snap(bottom - pillH), snap(right), snap(bottom))
            canvas.drawRoundRect(box, pillH / 2f, pillH / 2f, fill(palette.chipBadge))
            val pillX = box.centerX()
            val pillY = box.centerY()
            // Insetting by half the ring keeps the outline inside the pill's fill.
            box.inset(ring / 2f, ring / 2f)
            shape.style = Paint.Style.STROKE
            shape.strokeWidth = ring
            shape.color = palette.onMedia
            canvas.drawRoundRect(box, box.height() / 2f, box.height() / 2f, shape)
            drawCentred(canvas, count, countPaint, pillX, pillY)
        }
    }

    /**
     * Created on first upload draw and then reused for this view's lifetime.
     */
    private var spinner: Drawable? = null

    private fun drawSpinner(canvas: Canvas, cx: Float, cy: Float) {
        // If the platform provides no indeterminate drawable, nothing is drawn.
        val drawable = spinner ?: makeSpinner()?.also { spinner = it } ?: return
        val side = (px(SPINNER_SIZE) / 2f).roundToInt()
        drawable.setBounds(cx.roundToInt() - side, cy.roundToInt() - side, cx.roundToInt() + side, cy.roundToInt() + side)
        drawable.draw(canvas)
        // The animation starts only while attached, matching the stop in `onDetachedFromWindow`.
        if (isAttachedToWindow()) (drawable as? Animatable)?.let { if (!it.isRunning) it.start() }
    }

    /**
     * The platform spinner, built on first use so a view that never uploads never pays it.
     */
    private fun makeSpinner(): Drawable? {
        // The drawable is taken from a throwaway platform progress bar; `mutate` keeps the colour
        // filter from reaching that drawable's other users.
        val drawable = ProgressBar(context, null, android.R.attr.progressBarStyle)
            .indeterminateDrawable?.mutate() ?: return null
        // The view is the spinner's callback, so the drawable's invalidates repaint this view.
        drawable.callback = this
        // Tinted with the palette's on-media colour at creation; `configure` updates it
        // afterwards.
        drawable.colorFilter = PorterDuffColorFilter(palette.onMedia, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    private fun stopSpinner() {
        (spinner as? Animatable)?.let { if (it.isRunning) it.stop() }
    }

    /**
     * Without this, View ignores invalidations scheduled by the spinner drawable, and the
     * animation would not repaint.
     */
    override fun verifyDrawable(who: Drawable): Boolean = who === spinner || super.verifyDrawable(who)

    private fun drawAvatars(canvas: Canvas, row: CarryDayRowModel) {
        val disc = px(22f)
        val overlap = disc - px(CarryDayRowGeometry.AVATAR_OVERLAP)
        val picture = px(CarryDayRowGeometry.AVATAR_SIZE)
        val radius = disc / 2f
        val faceRadius = picture / 2f
        val top = avatarsTop
        val cy = top + radius
        // Drawn from last to first, so each earlier avatar lies over the one to its right.
        for (i in avatarCount - 1 downTo 0) {
            val cx = avatarsLeft + i * overlap + radius
            // A page-coloured 22dp disc behind each 20dp face forms the 1dp separating ring.
            canvas.drawCircle(cx, cy, radius, fill(palette.page))

            val bitmap = avatarPictures[i].bitmap
            if (bitmap != null) {
                box.set(cx - faceRadius, cy - faceRadius, cx + faceRadius, cy + faceRadius)
                picturePaint.shader = avatarCovers[i].shaderFor(bitmap, box)
                canvas.drawCircle(cx, cy, faceRadius, picturePaint)
                picturePaint.shader = null
            } else {
                canvas.drawCircle(cx, cy, faceRadius, fill(palette.avatarFill))
                // No initial: draw the person glyph instead.
                val initial = row.avatars[i].initial
                if (!initial.isNullOrEmpty()) {
                    initialPaint.wear(
                        CarryDayRowType.initial(context),
                        fontPx(8.4f.roundToInt().toFloat(), 1f),
                        palette.onMedia,
                    )
                    drawCentred(canvas, initial, initialPaint, cx, cy)
                } else {
                    // An 11dp person glyph, centred on the disc.
                    val glyph = px(11f.roundToInt().toFloat())
                    CarryDayRowGlyphs.person.draw(canvas, shape, cx - glyph / 2f, cy - glyph / 2f, glyph, palette.onMedia)
                }
            }
        }
        overflowLayout?.let {
            val band = heightOf(it, 1)
            // The overflow text is vertically centred on the 22dp discs.
            drawText(canvas, it, avatarsLeft + discsWidth() + px(CarryDayRowGeometry.AVATAR_OVERFLOW_GAP), avatarsTop + (disc - band) / 2f)
        }
    }

    // ------------------------------------------------------------------ Probes

    /** Handle opacity, badge, fill, pulse, chevron turn (NaN when unset) and lift. */
    fun lookProbe(): FloatArray =
        floatArrayOf(handleOpacity, badgeProgress, fillProgress, pulse, chevronTurn ?: Float.NaN, lift)

    /** Left edges of the chip, avatars and badge, and the title's width; NaN where absent. */
    fun roomProbe(): FloatArray {
        // Settles first, so the values match what the next draw would show.
        settle()
        return floatArrayOf(
            if (chip != null) chipLeft else Float.NaN,
            if (avatarCount > 0) avatarsLeft else Float.NaN,
            if (badgeLayout != null) badgeLeft else Float.NaN,
            titleLayout?.width?.toFloat() ?: Float.NaN,
        )
    }

    /** The planned label's left, top, width and height, and the title's width; NaN where absent. */
    fun plannedProbe(): FloatArray {
        // Like `roomProbe`, it arranges before reading.
        settle()
        val planned = plannedLayout
        return floatArrayOf(
            if (planned != null) plannedLeft else Float.NaN,
            if (planned != null) plannedTop else Float.NaN,
            planned?.width?.toFloat() ?: Float.NaN,
            if (planned != null) heightOf(planned, 0).toFloat() else Float.NaN,
            titleLayout?.width?.toFloat() ?: Float.NaN,
        )
    }

    companion object {
        /**
         * The spinner's side in dp.
         */
        private const val SPINNER_SIZE = 20f

        /** A room at or above this is no bound: the text is laid out at its own width. */
        private const val UNBOUNDED = 10_000_000f

        /**
         * Passed to every layout; without font padding, `heightOf` returns the plain line height.
         */
        private const val INCLUDE_FONT_PADDING = false

        /**
         * Shared immutable results, so common misses allocate nothing.
         */
        private val NOWHERE = Region(Part.NONE)
        private val SURFACE = Region(Part.SURFACE)

        /**
         * The spoken label: the row's own, followed by the trailing text when the
         * trailing badge is shown.
         */
        fun spokenLabel(row: CarryDayRowModel, display: Display): String {
            val extra = row.trailingA11y
            return if (display.trailingBadge && !extra.isNullOrEmpty()) {
                // Example: a11y "Buy milk" with trailing "3 days" gives "Buy milk, 3 days"; an
                // empty a11y gives just "3 days".
                if (row.a11y.isEmpty()) extra else "${row.a11y}, $extra"
            } else row.a11y
        }
    }

    /** Centre-crops a bitmap into a box through a shader kept while the bitmap is the same. */
    private class Cover {
        /**
         * The last bitmap and its shader, compared by identity so a new bitmap object rebuilds the
         * shader.
         */
        private var source: Bitmap? = null
        private var shader: BitmapShader? = null
        private val matrix = Matrix()

        fun shaderFor(next: Bitmap, box: RectF): BitmapShader {
            // A CLAMP shader repeats the edge pixels if the matrix ever leaves uncovered area.
            val kept = shader.takeIf { source === next } ?: BitmapShader(next, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            source = next
            shader = kept
            // The larger scale makes the bitmap cover the box in both directions. Example: a
            // 200×100 bitmap in a 56×56 box scales by 0.56 to 112×56.
            val scale = maxOf(box.width() / next.width, box.height() / next.height)
            matrix.setScale(scale, scale)
            // Centres the overflow: in that example the bitmap is shifted 28px left of the box,
            // cropping equally from both sides.
            matrix.postTranslate(box.left + (box.width() - next.width * scale) / 2f, box.top + (box.height() - next.height * scale) / 2f)
            kept.setLocalMatrix(matrix)
            return kept
        }
    }
}
