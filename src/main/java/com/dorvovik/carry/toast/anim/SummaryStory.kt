/*
 * Plays the summary replay as a chain of delayed beats posted to a Handler. After one
 * settle-spring arrival time the hero springs open, and after one bouncy arrival time the carried
 * dots wipe in one by one. When the last carried count lands, the fresh dots pop in. Each beat
 * schedules the next from inside its own Runnable, so delays add up along the chain rather than
 * all counting from play. Springs and queued Runnables sit in lists that cancel empties, and play
 * calls cancel first so two replays never overlap.
 */
package com.dorvovik.carry.toast.anim

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.dorvovik.carry.toast.ui.ToastViewFactory
import com.dorvovik.carry.toast.util.Density
import com.dorvovik.carry.toast.util.ToastConstants

/**
 * Summary replay's *story*: pop the hero open, wipe the carried dots in, then stagger the
 * freshly-carried dots in one by one.
 *
 * Runs on its own [Handler] clock and is fully cancellable via [cancel]: every spring and every
 * pending choreography beat is tracked, and [cancel] clears them all (springs via
 * `SpringAnimation.cancel()`, beats via `removeCallbacks`).
 *
 * Two motion families: the carried dots wiping in use a settle spring (`0.75 / 247`); the hero
 * and the fresh dots' pop use a bouncy spring (`0.6 / 158`). A reduce-motion start snaps
 * everything to rest.
 */
class SummaryStory(
    private val handler: Handler,
    private val density: Density,
    /** Live motion-reduction signal, read at start time. */
    private val reduceMotion: () -> Boolean,
) {
    /** Every in-flight spring, so [cancel] can stop the whole choreography at once. */
    private val springs = mutableListOf<SpringAnimation>()
    /** Every queued choreography beat, so [cancel] can stop it before it fires. */
    private val pending = mutableListOf<Runnable>()

    /** Play the choreography onto [card]'s hero and the two live [carried]/[fresh] dot rows. */
    fun play(card: ToastViewFactory.CardViews, carried: ToastViewFactory.DotRow?, carriedCount: Int,
             fresh: ToastViewFactory.DotRow?, newCount: Int) {
        cancel() // drop any in-flight choreography before starting a fresh one
        if (reduceMotion()) {
            rest(card, carried, carriedCount, fresh, newCount)
            return
        }

        // Pin the hero's pivot to its bottom-left corner and start it closed.
        card.hero.pivotX = 0f
        // Scaling then grows the hero out of its bottom-left corner. The height is only a snapshot
        // of the current layout, so it is read again when the pop starts.
        card.hero.pivotY = card.hero.height.toFloat()
        // Progress 0 gives scale 0.7 and alpha 0, the same starting value the property in
        // heroProgress holds.
        setHero(card.hero, 0f)

        // Start hidden: carried dots sit left of their final spots (wiping in);
        // fresh dots are invisible and shrunk (they pop in via the bouncy spring later).
        carried?.let { row ->
            row.dots.forEachIndexed { i, v -> v.alpha = 0f; v.translationX = -dotStartPx(i) }
            row.chip?.alpha = 0f
            // Counts start blank and are filled by later beats as each dot lands.
            row.count.text = ""
        }
        fresh?.let { row ->
            row.dots.forEach { v -> v.alpha = 0f; v.scaleX = 0.2f; v.scaleY = 0.2f }
            row.chip?.alpha = 0f
            row.count.text = ""
        }

        // The hero's pop waits one settle-spring arrival time. The carried beat then waits one
        // bouncy arrival time, counted from the pop's start.
        following(ToastConstants.springArrivalMs(SETTLE_DAMPING, SETTLE_STIFFNESS)) {
            card.hero.pivotY = card.hero.height.toFloat() // re-pin before the bouncy scale lands
            // The scale-sized visible-change threshold suits a property that runs over 0..1 rather
            // than in pixels.
            spring(heroProgress(card.hero), 1f, BOUNCY_DAMPING, BOUNCY_STIFFNESS, minChange = true)
            following(BOUNCY_ARRIVAL_MS) { beatCarried(carried, carriedCount, fresh, newCount) }
        }
    }

    /** Wipe the previously-carried dots in, staggered, then bounce the new ones in after. */
    private fun beatCarried(carried: ToastViewFactory.DotRow?, carriedCount: Int,
                            fresh: ToastViewFactory.DotRow?, newCount: Int) {
        if (carried == null) {
            // With no carried row, the fresh dots start at once with no extra delay.
            beatNew(fresh, newCount, startDelayMs = 0L)
            return
        }
        val n = carried.dots.size
        carried.dots.forEachIndexed { i, v ->
            val isLast = (i == n - 1)
            // Worked example: three carried dots appear at 120, 150 and 180 ms after this beat,
            // and each count update follows one settle arrival time later.
            val at = i * ToastConstants.SUMMARY_STAGGER_MS + ToastConstants.SUMMARY_BEAT_HOLD_MS
            following(at) {
                v.alpha = 1f
                spring(SpringAnimation(v, DynamicAnimation.TRANSLATION_X, 0f), SETTLE_DAMPING, SETTLE_STIFFNESS) // slide to its spot
                if (isLast) carried.chip?.let(::fadeIn)
            }
            following(at + SETTLE_ARRIVAL_MS) {
                // Ramp the count dot by dot; the last shows the full carried total.
                carried.count.text = if (isLast) carriedCount.toString() else (i + 1).toString()
                // The fresh row starts only from the last carried dot's count beat, so it begins
                // 120 ms after the carried total appears.
                if (isLast) beatNew(fresh, newCount, ToastConstants.SUMMARY_BEAT_HOLD_MS)
            }
        }
    }

    /** Bounce the freshly-carried dots in and ramp the new count, staggered after [startDelayMs]. */
    private fun beatNew(fresh: ToastViewFactory.DotRow?, newCount: Int, startDelayMs: Long) {
        // No fresh row means the chain ends here.
        fresh ?: return
        val n = fresh.dots.size
        fresh.dots.forEachIndexed { i, v ->
            val isLast = (i == n - 1)
            // Fresh dots are 30 ms apart like the carried ones, shifted by startDelayMs.
            val at = i * ToastConstants.SUMMARY_STAGGER_MS + startDelayMs
            following(at) {
                v.alpha = 1f
                spring(popProgress(v), 1f, BOUNCY_DAMPING, BOUNCY_STIFFNESS, minChange = true) // bouncy pop on scaleX/Y
                if (isLast) fresh.chip?.let(::fadeIn)
            }
            following(at + BOUNCY_ARRIVAL_MS) {
                fresh.count.text = if (isLast) newCount.toString() else (i + 1).toString() // ramp to the new total
            }
        }
    }

    /** Cancel the choreography: stop every spring and clear every pending beat, so nothing
     *  fires after this. */
    fun cancel() {
        // These springs have no end listener, so the list is not changed while it is iterated.
        springs.forEach { it.cancel() }
        springs.clear()
        // Runnables that already ran stay in pending, and removing them again does nothing. Beats
        // queued from inside an earlier beat are in the list too, so cancel drops the whole
        // remaining chain.
        pending.forEach(handler::removeCallbacks)
        pending.clear()
    }

    /** Set the hero's scale+alpha from a normalized 0..1 pop progress. */
    private fun setHero(hero: View, p: Float) {
        // Worked example: p 0.5 gives scale 0.85 and alpha 0.5. A bouncy overshoot to p 1.1 gives
        // scale 1.03, while alpha is clamped to 1.
        val s = 0.7f + 0.3f * p          // 0.7 → 1.0
        hero.scaleX = s
        hero.scaleY = s
        hero.alpha = p.coerceIn(0f, 1f)
    }

    /** A spring-driven 0..1 progress for the hero's open pop; it starts at 0 (closed). */
    private fun heroProgress(hero: View): SpringAnimation {
        val property = object : FloatPropertyCompat<View>("hero") {
            // Progress lives in the property object, not on the view, so each new SpringAnimation
            // starts from 0 however the hero is scaled now.
            var progress = 0f
            override fun getValue(v: View) = progress
            override fun setValue(v: View, value: Float) { progress = value; setHero(v, value) }
        }
        return SpringAnimation(hero, property, 1f)
    }

    /** A spring-driven scale progress for the bouncy dot pop; it starts at 0.2. */
    private fun popProgress(dot: View): SpringAnimation {
        val property = object : FloatPropertyCompat<View>("pop") {
            // Starts at 0.2 to match the scale that play sets on fresh dots, so the pop does not
            // jump.
            var progress = 0.2f
            override fun getValue(v: View) = progress
            override fun setValue(v: View, value: Float) { progress = value; v.scaleX = value; v.scaleY = value }
        }
        return SpringAnimation(dot, property, 1f)
    }

    /** Configure [animation]'s existing spring ratio/stiffness, track it for cancellation, and start it. */
    private fun spring(animation: SpringAnimation, dampingRatio: Float, stiffness: Float) {
        // Used with an animation built with a final position. That animation's own SpringForce is
        // tuned here, not replaced.
        animation.spring.setDampingRatio(dampingRatio).setStiffness(stiffness)
        springs.add(animation)
        animation.start()
    }

    /** Give [animation] a new spring toward [target], track it for cancellation, and start it. */
    private fun spring(animation: SpringAnimation, target: Float, dampingRatio: Float, stiffness: Float,
                       minChange: Boolean) {
        animation.setSpring(SpringForce(target).setDampingRatio(dampingRatio).setStiffness(stiffness))
        if (minChange) animation.setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_SCALE)
        springs.add(animation)
        animation.start()
    }

    private fun fadeIn(chip: TextView) {                     // quick fade for the slot chip
        chip.animate().alpha(1f).setDuration(150).start()
    }

    /** Schedule [block] after [delayMs], tracked so [cancel] can drop it before it runs. */
    private fun following(delayMs: Long, block: () -> Unit) {
        // Each beat gets its own Runnable, so removeCallbacks drops only that beat.
        val task = Runnable { block() }
        pending.add(task)
        handler.postDelayed(task, delayMs)
    }

    /** Start offset for the dot at [index] when wiping in. */
    private fun dotStartPx(index: Int): Float =
        density.dp(18f) + index * density.dp(20f) + density.dp(12f)

    /** Reduced motion: snap everything to its resting (final) state, no movement. */
    private fun rest(card: ToastViewFactory.CardViews, carried: ToastViewFactory.DotRow?, carriedCount: Int,
                     fresh: ToastViewFactory.DotRow?, newCount: Int) {
        // Puts everything in the end state the animated path reaches: a full-size hero, dots at
        // rest and full totals shown.
        setHero(card.hero, 1f)
        carried?.let { row ->
            row.dots.forEach { it.alpha = 1f; it.translationX = 0f }
            row.chip?.alpha = 1f
            row.count.text = carriedCount.toString()
        }
        fresh?.let { row ->
            row.dots.forEach { it.alpha = 1f; it.scaleX = 1f; it.scaleY = 1f }
            row.chip?.alpha = 1f
            row.count.text = newCount.toString()
        }
    }

    private companion object {
        /** Settle spring for the carried wipe. */
        const val SETTLE_DAMPING = 0.75f
        const val SETTLE_STIFFNESS = 247f

        /** Bouncy spring for the hero and fresh dots' pop. */
        const val BOUNCY_DAMPING = 0.6f
        const val BOUNCY_STIFFNESS = 158f
        /** Arrival time of the bouncy spring. */
        val BOUNCY_ARRIVAL_MS = ToastConstants.springArrivalMs(BOUNCY_DAMPING, BOUNCY_STIFFNESS)
        /** Arrival time of the settle spring. */
        val SETTLE_ARRIVAL_MS = ToastConstants.springArrivalMs(SETTLE_DAMPING, SETTLE_STIFFNESS)
    }
}
