/*
 * Drives the keyboard's inset by hand through a five-phase state machine. begin asks Android for a
 * WindowInsetsAnimationController, and moveTo turns finger pulls in dp into bottom insets in
 * pixels. release then hands the inset either to a timed ease-out fall to hidden or to a spring
 * back to shown, and the frame clock steps both through onFrame. A pull or a commit that arrives
 * before the controller is ready is kept in wanted and commitWhenReady, and onReady applies it.
 * While a drag runs it holds the shared InteractiveKeyboardProvider flags and its own dismiss
 * handler, and reset gives these back and returns to IDLE.
 */
package com.dorvovik.carry.keyboard

import android.graphics.Insets
import android.os.CancellationSignal
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowInsetsAnimationController
import android.view.animation.LinearInterpolator

import com.reactnativekeyboardcontroller.interactive.InteractiveKeyboardProvider
import com.dorvovik.carry.composer.CarryComposerFieldView
import com.dorvovik.carry.daylist.CarryDayListClock
import com.dorvovik.carry.daylist.CarryMotion
import com.dorvovik.carry.daylist.CarrySpringValue
import com.dorvovik.carry.daylist.CarryTimedValue

import kotlin.math.roundToInt

/**
 * Pulls the keyboard down by hand, and lets it go.
 *
 * It asks for control of the IME insets animation through the host's
 * WindowInsetsController. Once let go, the keyboard either falls to hidden
 * on a timed curve or springs back up to shown.
 */
class CarryKeyboardDrag(private val host: View) {

    /** What the view does now. */
    private enum class Phase {
        /** Doing nothing. */
        IDLE,

        /** Asked for the controller, waiting for it. */
        ASKING,

        /** Following the finger. */
        FOLLOWING,

        /** Given up. The keyboard is pulled back up with a spring. */
        RETURNING,

        /** Let go. The keyboard is falling with a deceleration curve. */
        FALLING,
    }

    /**
     * Every entry point switches on this, and reset is the only place that sets it back to IDLE.
     */
    private var phase = Phase.IDLE

    /**
     * Non-null only between onReady and reset. Every pixel write and every finish goes through it.
     */
    private var controller: WindowInsetsAnimationController? = null
    /**
     * Kept so that a pending request can be cancelled. It is cleared when onReady fires and on
     * reset.
     */
    private var asking: CancellationSignal? = null

    /** When set, the keyboard jumps into place instead of animating. */
    var reduceMotion: Boolean = false

    /** How long the fall takes, in ms. */
    var fallMs: Int = 280

    /** What the finger has asked for, kept for the moment the keyboard catches up to it. */
    private var wanted = 0f

    /** The drop-down once it has been let go. */
    private var fall: CarryTimedValue? = null

    /** The spring bringing it back when there was not enough. */
    private var spring: CarrySpringValue? = null

    /** Let go or dismissed while still asking; it falls once the controller arrives. */
    private var commitWhenReady = false

    /**
     * While started, it calls onFrame once per frame with the frame time in nanoseconds.
     */
    private val clock = CarryDayListClock(::onFrame)

    /**
     * Converts dp pulls and dp velocities into pixels. For example, a 40 dp pull at density 2.75
     * is 110 px.
     */
    private val density: Float get() = host.resources.displayMetrics.density

    private val listener =
        object : WindowInsetsAnimationControlListener {
            // If the drag ended before the controller arrived, the phase is no longer ASKING and
            // the controller is handed straight back, shown. Otherwise the keyboard either jumps
            // to the last pull the finger asked for or starts falling at once.
            override fun onReady(c: WindowInsetsAnimationController, types: Int) {
                asking = null
                if (phase != Phase.ASKING) {
                    c.finish(true)
                    return
                }
                controller = c
                if (commitWhenReady) {
                    phase = Phase.FOLLOWING
                    fallFrom("released while asking")
                } else {
                    phase = Phase.FOLLOWING
                    setPulled(wanted)
                }
            }

            // Only the controller this drag holds resets it, so a stale controller cannot tear
            // down a later drag.
            override fun onFinished(c: WindowInsetsAnimationController) {
                if (c === controller) reset()
            }

            // A null controller means the request failed before onReady. landedClosed is read
            // before reset because reset clears both flags, and the blur is posted so that it runs
            // after the teardown.
            override fun onCancelled(c: WindowInsetsAnimationController?) {
                if (c != null && c !== controller) return
                val landedClosed = commitWhenReady && !keepFocus
                reset()
                if (landedClosed) host.post { blurField() }
            }
        }

    /** When the finger touches the keyboard. */
    fun begin() {
        when (phase) {
            // The keyboard is already asked for, or already yours.
            Phase.ASKING, Phase.FOLLOWING, Phase.FALLING -> return
            Phase.RETURNING -> {
                // Caught on the way back up. The finger has it now.
                spring = null
                clock.stop()
                // wanted is reseeded from where the spring left the inset, so the next moveTo
                // carries on from there instead of jumping.
                wanted = pulledNow()
                phase = Phase.FOLLOWING
                InteractiveKeyboardProvider.interactive = true
            }
            Phase.IDLE -> askForControl()
        }
    }

    /**
     * Where the finger is, as a pull in dp down from the keyboard fully up.
     */
    fun moveTo(pulled: Double) {
        // Negative pulls clamp to 0, so the finger can never push the keyboard above fully shown.
        wanted = (pulled.toFloat()).coerceAtLeast(0f)
        if (phase == Phase.FOLLOWING) setPulled(wanted)
    }

    /** The finger let go. [commit] says whether the keyboard goes down. */
    fun release(commit: Boolean, velocity: Double) {
        // While ASKING, a commit is deferred to onReady. A non-commit cancels the request, which
        // then ends in onCancelled and reset.
        when (phase) {
            Phase.ASKING -> {
                if (commit) {
                    commitWhenReady = true
                } else asking?.cancel()
            }
            Phase.FOLLOWING -> {
                if (commit) {
                    // A real fall, from wherever it stands.
                    fallFrom("released")
                } else {
                    returnFrom(velocity.toFloat())
                }
            }
            Phase.RETURNING -> if (commit) fallFrom("released on its way up")
            Phase.FALLING, Phase.IDLE -> {}
        }
    }

    /** The view was pulled off the window. */
    fun detached() {
        // Without a controller there is only a pending request to drop. With one, the controller
        // is finished hidden or shown according to what the drag had committed to.
        val c = controller
        if (c == null) {
            asking?.cancel()
            reset()
            return
        }
        // Falling, or promised a fall: finish it hidden.
        if (phase == Phase.FALLING || commitWhenReady) {
            finishHidden(c)
        } else {
            // Otherwise leave it shown.
            finishShown(c)
        }
    }

    // -- Asking ---------------------------------------------------------------

    private fun askForControl() {
        // Gives up quietly when the window has no insets yet, the keyboard is not visible, or
        // there is no insets controller. In those cases the phase stays IDLE.
        val insets = host.rootWindowInsets ?: return
        if (!insets.isVisible(WindowInsets.Type.ime())) return
        val ctrl = host.windowInsetsController ?: return

        // Leftovers from an earlier drag are cleared before the new request goes out.
        phase = Phase.ASKING
        wanted = 0f
        commitWhenReady = false
        keepFocus = false

        InteractiveKeyboardProvider.interactive = true
        // From now on, other code that closes the keyboard is routed through onDismissAsked.
        InteractiveKeyboardProvider.dismissHandler = dismissAsked

        val signal = CancellationSignal()
        asking = signal
        // The -1 duration asks for no fixed timing; this class steps the inset itself through
        // setInsetsAndAlpha.
        ctrl.controlWindowInsetsAnimation(WindowInsets.Type.ime(), -1, LinearInterpolator(), signal, listener)
    }

    /** Whether focus stays where it is once the keyboard is down. */
    private var keepFocus = false

    /**
     * Held as one instance, so reset can check by identity that the provider still holds this
     * drag's handler before clearing it.
     */
    private val dismissAsked: (Boolean) -> Boolean = { keepFocusRequested ->
        onDismissAsked(keepFocusRequested)
    }

    /**
     * Something else is trying to close the keyboard.
     *
     * Returns whether it was consumed.
     */
    private fun onDismissAsked(keepFocusRequested: Boolean): Boolean {
        // Read by the fall and by onCancelled to leave focus where it is; set before the fall
        // starts, which gives up focus otherwise. A new drag clears it.
        if (keepFocusRequested) keepFocus = true
        // Returns true while any drag is under way, so the caller leaves the closing to the drag.
        when (phase) {
            Phase.ASKING -> commitWhenReady = true  // honoured once the controller is ready
            Phase.FOLLOWING, Phase.RETURNING -> fallFrom("a dismiss")
            Phase.FALLING -> {}  // already on the way
            Phase.IDLE -> return false  // nothing to do with the drag
        }
        return true
    }

    // -- Falling --------------------------------------------------------------

    /** Let go. From the keyboard's current bottom, down to hidden. */
    private fun fallFrom(why: String) {
        val c = controller ?: return
        InteractiveKeyboardProvider.interactive = false
        phase = Phase.FALLING

        spring = null
        // Both bottoms are inset heights in pixels. The hidden one is the smaller of the two.
        val now = c.currentInsets.bottom.toFloat()
        val target = c.hiddenStateInsets.bottom.toFloat()
        val span = "over ${fallMs}ms".takeIf { !reduceMotion && fallMs > 0 } ?: "at once"
        say { "let go $why, from ${now.roundToInt()} to ${target.roundToInt()}, $span" }

        // Focus goes as the fall starts, unless a dismiss asked to keep it.
        if (!keepFocus) giveUpFocus()

        if (reduceMotion || fallMs <= 0) {
            finishHidden(c)
            return
        }

        // Example: from 300 px to 0 over 280 ms on easeOutCubic. Each frame advances this value
        // and writes it to the controller until it settles.
        fall =
            CarryTimedValue.from(
                value = now,
                to = target,
                ms = fallMs.toFloat(),
                nowNanos = frameTimeNow(),
                curve = CarryMotion::easeOutCubic,
            )
        clock.start()
    }

    /** Put it back. A spring, so that catching it and grabbing it again carries on. */
    private fun returnFrom(velocity: Float) {
        val c = controller ?: return
        InteractiveKeyboardProvider.interactive = false
        phase = Phase.RETURNING

        fall = null
        // Barely pulled counts as still up.
        if (reduceMotion || pulledNow() < 0.5f) {
            finishShown(c)
            return
        }

        // The velocity is negated because pulling down shrinks the bottom inset, and it is scaled
        // by density into pixels.
        spring =
            CarrySpringValue.from(
                c.currentInsets.bottom.toFloat(),
                c.shownStateInsets.bottom.toFloat(),
                frameTimeNow(),
                -velocity * density,
            )
        clock.start()
    }

    /**
     * If the controller or the running value has gone, the clock is stopped so that frames stop
     * arriving.
     */
    private fun onFrame(now: Long) {
        val c = controller
        if (c == null) {
            clock.stop()
            return
        }
        // Drives the fall or the return, one frame at a time.
        when (phase) {
            Phase.FALLING -> {
                val f = fall
                if (f == null) {
                    clock.stop()
                    return
                }
                f.advance(now)
                setBottom(c, f.value)
                if (f.settled) finishHidden(c)
            }
            Phase.RETURNING -> {
                val s = spring
                if (s == null) {
                    clock.stop()
                    return
                }
                s.advance(now, CarryMotion.settle, true, 0.5f)
                setBottom(c, s.value)
                if (s.settled) finishShown(c)
            }
            else -> clock.stop()
        }
    }

    // -- Pixels ---------------------------------------------------------------

    /** Drop by [pulled] dp from fully up. */
    private fun setPulled(pulled: Float) {
        // Example: a shown bottom of 800 px with a 100 dp pull at density 2 gives a bottom of 600
        // px.
        val c = controller ?: return
        setBottom(c, c.shownStateInsets.bottom - pulled * density)
    }

    /**
     * Clamps to the hidden-to-shown range and reports progress as the share of that range
     * travelled from shown. Example: shown 800, hidden 0 and px 600 give 0.25. Alpha stays at 1.
     */
    private fun setBottom(c: WindowInsetsAnimationController, bottom: Float) {
        if (c.isFinished || c.isCancelled) return
        val shown = c.shownStateInsets.bottom
        val hidden = c.hiddenStateInsets.bottom
        val px = bottom.roundToInt().coerceIn(hidden, shown)
        val span = (shown - hidden).toFloat()
        // When the shown and hidden bottoms are equal, the zero span would divide by zero, so the
        // fraction is 0.
        val fraction = if (span > 0) (shown - px).toFloat() / span else 0f
        c.setInsetsAndAlpha(Insets.of(0, 0, 0, px), 1f, fraction)
    }

    /** How far fully up is still away, in dp. */
    private fun pulledNow(): Float {
        // Example: shown 800 px, current 600 px at density 2 gives 100 dp.
        val c = controller ?: return 0f
        return (c.shownStateInsets.bottom - c.currentInsets.bottom).toFloat() / density
    }

    // -- Finishing ------------------------------------------------------------

    private fun finishShown(c: WindowInsetsAnimationController) {
        // finish(true) leaves the keyboard shown, and finish(false) in finishHidden leaves it
        // hidden.
        clock.stop()
        // Only a controller still running can be finished.
        if (!c.isFinished && !c.isCancelled) c.finish(true)
        reset()
    }

    private fun finishHidden(c: WindowInsetsAnimationController) {
        clock.stop()
        if (!c.isFinished && !c.isCancelled) c.finish(false)
        reset()
    }

    private fun giveUpFocus() {
        host.rootView.findFocus()?.clearFocus()
    }

    /** Drops focus, through the composer field's own blur when it is one. */
    private fun blurField() {
        host.rootView.findFocus()?.let {
            if (it is CarryComposerFieldView) it.blurField() else it.clearFocus()
        }
    }

    /**
     * The single teardown path. The provider's handler is cleared only if it is still this drag's,
     * so a handler installed since by other code stays.
     */
    private fun reset() {
        phase = Phase.IDLE
        spring = null
        fall = null
        controller = null
        asking = null
        commitWhenReady = false
        keepFocus = false
        clock.stop()
        InteractiveKeyboardProvider.interactive = false
        if (InteractiveKeyboardProvider.dismissHandler === dismissAsked) {
            InteractiveKeyboardProvider.dismissHandler = null
        }
    }

    /** Now, in nanoseconds on the uptime clock. */
    private fun frameTimeNow(): Long = SystemClock.uptimeMillis() * 1_000_000L

    private fun say(words: () -> String) {}

    companion object {
        const val TAG = "CarryKeyboardDrag"
    }
}
