/*
 * Animates a change of placeholder text in a one-line lane: the shared prefix stays still, the old
 * tail slides out and the new tail slides in, or both cross-fade when reduce-motion is on. roll()
 * turns whatever is currently on screen into leaving pieces, reuses or builds the arriving piece,
 * then restarts one spring or timed value and the clock. Each clock frame advances that value and
 * redraws until it settles, then stop() clears the state and onLanded fires. draw() and probe()
 * read every piece at the same shared progress, and relayout() re-inks the pieces after a size
 * change.
 */
package com.dorvovik.carry.composer

import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.text.Layout
import com.dorvovik.carry.daylist.CarryDayListClock
import com.dorvovik.carry.daylist.CarryMotion
import com.dorvovik.carry.daylist.CarrySpringValue
import com.dorvovik.carry.daylist.CarryTimedValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The ghost-text transition: the placeholder rolling when it changes.
 *
 * Text that survives a re-pick stays still; only the changed tail rolls.
 *
 * Driven by a [CarryDayListClock], and settles to nothing: [isRolling] is
 * false at rest.
 */
class CarryComposerPlaceholderRoll(
    /** Inks `[start, end)` of a line in the lane's paint. */
    private val inked: (text: String, start: Int, end: Int) -> Layout,
    private val redraw: () -> Unit,
) {
    private val clock = CarryDayListClock(::frame)

    /**
     * A slice [start, end) of string with its own layout, moved linearly from (y0, a0) at progress
     * 0 to (y1, a1) at progress 1. Alpha is clamped because the bouncy spring can carry progress
     * past 1.
     */
    private class Piece(
        val string: String,
        val start: Int,
        val end: Int,
        var layout: Layout,
        var y0: Float,
        var a0: Float,
        var y1: Float,
        var a1: Float,
    ) {
        fun y(q: Float): Float = y0 + (y1 - y0) * q
        fun alpha(q: Float): Float = (a0 + (a1 - a0) * q).coerceIn(0f, 1f)
    }

    /** What the roll is doing right now, as text: the standing part, what is
     *  leaving, what is arriving, and how far along. */
    data class Drawn(val text: String, val y: Float, val alpha: Float)
    data class Frame(val standing: String, val leaving: List<Drawn>, val coming: Drawn?, val progress: Float)

    /**
     * The text the current roll lands on, and its standing prefix length; a follow-up roll may
     * never treat more than stay characters as shared.
     */
    private var target = ""
    private var stay = 0
    private var standing: Layout? = null
    private var leaving: List<Piece> = ArrayList()
    private var coming: Piece? = null
    var lineBox = 0f
        private set
    /**
     * Sign of the last roll, so a follow-up roll inherits spring velocity only when it moves the
     * same way.
     */
    private var direction = 0f
    private var reduced = false

    private var spring = CarrySpringValue(1f)
    private var fade = CarryTimedValue(1f)

    private var lastFrame = 0L

    var isRolling = false
        private set

    /** Fired on the frame the roll finishes. */
    var onLanded: (() -> Unit)? = null

    /** Cross-fade progress when reduce-motion is on, spring progress otherwise. */
    private val progress: Float get() = if (reduced) fade.value else spring.value
    /**
     * Reduce-motion reports no velocity, so a cross-fade never hands momentum to a later spring.
     */
    private val velocity: Float get() = if (reduced) 0f else spring.velocity

    fun roll(
        old: String,
        next: String,
        rolled: Int,
        asked: Int,
        lineBox: Float,
        reduceMotion: Boolean,
    ) {
        // Never trust a caller's prefix: clamp to the shorter line, drop it if
        // it is not actually shared.
        var same = asked.coerceIn(0, minOf(old.length, next.length))
        // For example, old "Add milk", next "Add eggs", asked 6 checks "Add eg", which old does
        // not start with, so same becomes 0; asked 4 keeps "Add ".
        if (same > 0 && !old.startsWith(next.substring(0, same))) same = 0

        val grew = rolled > 0
        val sign = if (grew) 1f else -1f
        // With lineBox 20 and a grown roll, exitY is -20 and enterY is 20. Reduce-motion makes
        // both 0, so pieces only fade.
        val depth = if (reduceMotion) 0f else lineBox
        val exitY = -sign * depth
        val enterY = sign * depth
        // Read before the spring is replaced, so in-flight pieces are captured where they are
        // drawn now.
        val p = progress

        this.lineBox = lineBox

        val keep: MutableList<Piece> = ArrayList()
        val velocity: Float
        if (isRolling) {
            // Text past the old stay is still moving, so it cannot stand still in the new roll.
            same = minOf(same, stay)
            // What the old roll is showing is what leaves — wherever it has got
            // to — so repeated keystrokes feed forward instead of snapping back.
            for (piece in leaving) {
                val a0 = piece.alpha(p)
                // Nearly invisible pieces are dropped so rapid keystrokes do not pile up
                // departures.
                if (a0 <= GONE) continue
                // Rebasing the start at the current progress lets the new roll begin exactly where
                // the piece is drawn, with no jump.
                piece.y0 = piece.y(p)
                piece.a0 = a0
                piece.a1 = 0f
                keep.add(piece)
            }
            val previous = coming
            if (previous != null) {
                val y = previous.y(p)
                // The arrival's speed, rescaled to the distance it now has to
                // travel out, as long as it is already heading that way.
                val pull = (previous.y1 - previous.y0) * this.velocity
                val gap = exitY - y
                // Spring velocity is in progress per time. Times the old span it becomes a pixel
                // speed, and divided by the new gap it becomes progress again. For example, a span
                // of -20 with velocity 2 gives pull -40. At y 5 with exitY -20, gap is -25, so
                // velocity is 1.6.
                velocity = if (!reduceMotion && abs(gap) > 0.5f && pull * gap > 0f) pull / gap else 0f
                previous.y0 = y
                previous.a0 = previous.alpha(p)
                previous.y1 = exitY
                previous.a1 = 0f
                keep.add(previous)
            } else {
                // With nothing arriving, momentum carries over only if the direction repeats.
                velocity = if (!reduceMotion && sign == direction) this.velocity else 0f
            }
            // The part of the old standing text that is no longer shared now leaves from rest at
            // full alpha.
            if (same < stay) {
                makePiece(target, same, stay, from = 0f to 1f, exitY to 0f)?.let(keep::add)
            }
        } else {
            // Not rolling: the old tail leaves from rest.
            velocity = 0f
            // makePiece returns null when the old text has no tail past the prefix.
            makePiece(old, same, old.length, from = 0f to 1f, exitY to 0f)?.let(keep::add)
        }

        if (next.length > same) {
            // A roll still on its way there may already have it in hand.
            val arriving = keep.indexOfFirst {
                // When a departing piece is exactly the new tail, as when an edit is undone, it
                // turns back from where it is instead of a duplicate being added.
                it.string == next && it.start == same && it.end == next.length
            }
            coming = if (arriving >= 0) keep.removeAt(arriving).also {
                it.y1 = 0f
                it.a1 = 1f
            } else makePiece(next, same, next.length, enterY to (if (reduceMotion) 0f else 1f), 0f to 1f)
        } else coming = null

        leaving = keep
        target = next
        stay = same
        direction = sign
        reduced = reduceMotion
        // The standing prefix is inked from the new text and always drawn at full alpha.
        standing = if (same > 0) inked(next, 0, same) else null

        val now = now()
        if (reduceMotion) {
            fade = CarryTimedValue.from(0f, 1f, CarryComposerFieldGeometry.fieldRollFadeMs, now)
        } else {
            // The spring always runs from 0 to 1; only the starting velocity carries the old
            // motion.
            spring = CarrySpringValue.from(0f, 1f, now, velocity)
        }
        isRolling = true
        redraw()
        clock.start()
    }

    /**
     * The label's width or size changed under a roll still in progress: every
     * inked run was laid out at the old width, so re-ink all of them.
     *
     * A finished roll has nothing to re-ink.
     */
    fun relayout() {
        if (!isRolling) return
        for (piece in leaving) {
            piece.layout = inked(piece.string, piece.start, piece.end)
        }
        coming?.let { it.layout = inked(it.string, it.start, it.end) }
        if (stay > 0) standing = inked(target, 0, stay)
    }

    /** Forget everything and stop the clock. */
    fun stop() {
        clock.stop()
        leaving = ArrayList()
        coming = null
        standing = null
        isRolling = false
    }

    private fun frame(nowNanos: Long) {
        lastFrame = nowNanos
        // A frame after stop() only shuts the clock down.
        if (!isRolling) { clock.stop(); return }
        val settled = if (reduced) {
            fade.advance(nowNanos)
            fade.settled
        } else {
            spring.advance(nowNanos, CarryMotion.snappy, clamped = false, rest = REST)
            spring.settled
        }
        if (settled) {
            // stop() runs before onLanded, so the callback sees isRolling false and may start a
            // new roll without it being cleared.
            stop()
            onLanded?.invoke()
            return
        }
        redraw()
    }

    /** Draw the roll; does nothing when it is not rolling. */
    fun draw(canvas: Canvas, left: Float, top: Float, right: Float, ink: Int) {
        if (!isRolling) return
        val p = progress
        // The paint is borrowed from any available layout. Its color is saved and restored because
        // drawLayout overwrites color and alpha. With no layouts at all there is nothing to draw.
        val paint = (standing ?: coming?.layout ?: leaving.firstOrNull()?.layout)?.paint ?: return
        val keep = paint.color
        canvas.save()
        // Everything rolling past the clip is hidden outside the lane.
        canvas.clipRect(left, top, right, top + lineBox)
        standing?.let { drawLayout(canvas, it, left, top, 1f, ink) }
        for (piece in leaving) drawLayout(canvas, piece.layout, left, top + piece.y(p), piece.alpha(p), ink)
        coming?.let { drawLayout(canvas, it.layout, left, top + it.y(p), it.alpha(p), ink) }
        canvas.restore()
        paint.color = keep
    }

    /** What [draw] would put on screen right now, as text. */
    fun probe(): Frame? {
        if (!isRolling) return null
        val p = progress
        // Uses the same progress and pieces as draw, so tests can read positions without a canvas.
        fun drawn(piece: Piece) = Drawn(piece.string.substring(piece.start, piece.end), piece.y(p), piece.alpha(p))
        return Frame(
            standing = target.substring(0, stay),
            leaving = leaving.map(::drawn),
            coming = coming?.let(::drawn),
            progress = p,
        )
    }

    private fun drawLayout(canvas: Canvas, layout: Layout, x: Float, y: Float, alpha: Float, ink: Int) {
        if (alpha <= 0f) return
        val paint = layout.paint
        paint.color = ink
        // Alpha rides on the ink.
        paint.alpha = (Color.alpha(ink) * alpha).roundToInt()
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun makePiece(
        string: String,
        start: Int,
        end: Int,
        from: Pair<Float, Float>,
        to: Pair<Float, Float>,
    ): Piece? {
        // An empty or inverted range yields no piece, and callers skip it.
        if (end <= start) return null
        return Piece(string, start, end, inked(string, start, end), from.first, from.second, to.first, to.second)
    }

    /**
     * Uptime is converted to nanoseconds and never falls behind the last frame time, so a new
     * spring never starts earlier than frames already seen.
     */
    private fun now(): Long = max(SystemClock.uptimeMillis() * 1_000_000L, lastFrame)

    private companion object {
        /** Close enough to gone that dropping a departing piece is invisible. */
        const val GONE = 0.01f
        /** Threshold at which the spring counts as settled. */
        const val REST = 0.002f
    }
}
