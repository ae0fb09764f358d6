/*
 * Turns raw touches on a day list into one answer per touch, reported once to the Host: a tap, an
 * edit or drag hold, or a plain lift. A press asks the host which hold it arms and starts a
 * main-looper timer. Moving too far, adding a second finger or lifting slowly gives the touch up.
 * When enrolled, an inner GestureHandler delivers moves and lifts and claims or releases the touch
 * with the orchestrator. Its cancel or fail ends the touch through the same path as a cancelled
 * event, and every new press resets the shared state.
 */
package com.dorvovik.carry.daylist

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import com.swmansion.gesturehandler.core.GestureHandler
import com.swmansion.gesturehandler.core.GestureHandlerOrchestrator
import com.swmansion.gesturehandler.core.TapGestureHandler
import com.swmansion.gesturehandler.react.RNGestureHandlerRootView
import kotlin.math.hypot

/**
 * A day row's touch handling: taps, the edit hold and the drag hold, plus a
 * gesture-handler claim that keeps other recognizers from taking a touch
 * this machine has answered.
 *
 * When the touch can be enrolled with the gesture-handler orchestrator above
 * the list, moves and lifts arrive through the [Arbiter]; otherwise they come
 * straight from [onTouchEvent].
 */
class CarryDayRowTouch(private val list: View, private val host: Host) {

  /** What a touch on a day row does. The only notion the host needs of its rows. */
  interface Host {
    /** The finger went down on the list. */
    fun touchDown(x: Float, y: Float)

    /** The touch was answered as a tap. */
    fun touchTap()

    /** The touch ended without a tap or a hold. */
    fun touchLifted()

    /** Which hold, if any, a press at this point arms. */
    fun holdAt(x: Float, y: Float): Hold

    /** A hold from [holdAt] was recognized at this point. */
    fun holdBegan(hold: Hold, x: Float, y: Float)

    /** A drag hold follows the finger; it ends with [dragEnded] or [dragCancelled]. */
    fun dragMoved(x: Float, y: Float)
    fun dragEnded()
    fun dragCancelled()
  }

  enum class Hold { NONE, EDIT, DRAG }

  /**
   * Ten density-independent pixels in screen pixels: at density 3 a finger may travel 30 px from
   * the press before the touch is given up.
   */
  private val maxTravel = CarryDayRowGeometry.TAP_MAX_TRAVEL * list.resources.displayMetrics.density
  /**
   * Main-looper handler, so holdDue runs on the touch thread; postAtTime uses the uptime clock
   * that MotionEvent.eventTime shares.
   */
  private val timer = Handler(Looper.getMainLooper())
  private val arbiter = Arbiter()

  private var down = false
  /**
   * Starts true to match the idle state that prevented leaves; once a touch is answered, giveUp
   * and holdDue do nothing more for it.
   */
  private var answered = true
  private var dragging = false
  /**
   * True only when the arbiter reached BEGAN for the current press; onReset clears it.
   */
  private var enrolled = false

  private var startX = 0f
  private var startY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var downTime = 0L

  /** The hold armed at the press; the timer only starts it if the same hold is still under the finger. */
  private var awaited = Hold.NONE

  private val holdTimer = Runnable { holdDue() }

  /** Observe a touch exactly as it reached the list. */
  fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> landed(event)
      // While enrolled, moves and lifts arrive through the arbiter instead.
      MotionEvent.ACTION_MOVE -> if (!enrolled) moved(event.x, event.y)
      MotionEvent.ACTION_UP -> if (!enrolled) lifted(event.eventTime)
      // A second finger gives up an unanswered touch; a drag already under way is answered, so it
      // continues.
      MotionEvent.ACTION_POINTER_DOWN -> giveUp()
      // When enrolled, a cancel only ends a claim still in BEGAN, whose onCancel then runs
      // prevented; otherwise the touch is cleared at once.
      MotionEvent.ACTION_CANCEL -> if (enrolled) arbiter.intercepted() else prevented()
    }
    // Returning true keeps the list receiving the rest of the gesture after ACTION_DOWN.
    return true
  }

  /** Drop any claim and forget the current touch. */
  fun cancel() {
    if (enrolled) arbiter.drop()
    prevented()
  }

  private fun landed(event: MotionEvent) {
    // Every press starts clean: a leftover claim is cancelled and an unanswered earlier touch is
    // reported lifted before the new one is recorded.
    cancel()
    down = true
    answered = false
    startX = event.x
    startY = event.y
    lastX = startX
    lastY = startY
    downTime = event.eventTime
    enrolled = arbiter.enrol(event)

    host.touchDown(startX, startY)
    awaited = host.holdAt(startX, startY)
    val delay = when (awaited) {
      Hold.EDIT -> LONG_PRESS_MS
      Hold.DRAG -> DRAG_START_MS
      // With no hold armed no timer is posted, so only a tap or a lift can answer this touch.
      Hold.NONE -> return
    }
    // Measured from the event time, not from now: a press at uptime 1000 that arms EDIT fires
    // holdDue at 1300, and one that arms DRAG fires it at 1150.
    timer.postAtTime(holdTimer, downTime + delay.toLong())
  }

  private fun moved(x: Float, y: Float) {
    lastX = x
    lastY = y
    if (dragging) {
      host.dragMoved(x, y)
      return
    }
    // Before a hold starts, travel is measured from the press point; past maxTravel the touch is
    // given up, and returning inside the radius does not revive it.
    if (hypot(x - startX, y - startY) > maxTravel) giveUp()
  }

  private fun lifted(time: Long) {
    // A lift after the touch was cleared, or with no press recorded, is ignored.
    if (!down) return
    timer.removeCallbacks(holdTimer)
    when {
      dragging -> {
        dragging = false
        host.dragEnded()
      }
      // Already answered: the host has heard about this touch.
      answered -> Unit
      // A press at 1000 lifted at 1260 exceeds 250 ms and becomes a plain lift even though no hold
      // fired; lifting at 1200 would be a tap.
      time - downTime > TAP_MAX_MS -> giveUp()
      else -> {
        answered = true
        // When enrolled, the tap is reported only if the arbiter could activate; otherwise the
        // host hears a lift.
        if (!enrolled || arbiter.recognize()) host.touchTap()
        else host.touchLifted()
      }
    }
    down = false
    // The claim is ended on every lift, answered or not.
    if (enrolled) arbiter.finish()
  }

  /** The touch can no longer be a tap or a hold. */
  private fun giveUp() {
    if (!down || answered) return
    answered = true
    timer.removeCallbacks(holdTimer)
    host.touchLifted()
    // Failing a BEGAN claim lets waiting recognizers proceed; if its onFail runs, prevented finds
    // the touch already answered, so the host hears no second lift.
    if (enrolled) arbiter.release()
  }

  private fun prevented() {
    timer.removeCallbacks(holdTimer)
    // Only a touch the host has not yet heard about gets touchLifted, so a cancel after a tap or
    // hold adds no second answer; an active drag gets dragCancelled instead.
    val wasDown = down && !answered
    val wasDragging = dragging
    down = false
    answered = true
    dragging = false
    if (wasDown) host.touchLifted()
    if (wasDragging) host.dragCancelled()
  }

  private fun holdDue() {
    if (!down || answered) return
    // The hold is re-read at the latest point: the finger may have drifted
    // while the timer ran.
    val hold = host.holdAt(lastX, lastY)
    // A press that armed DRAG but whose finger now rests where holdAt returns EDIT starts nothing,
    // and the touch waits for a lift or give-up.
    if (hold == Hold.NONE || hold != awaited) return
    // If the orchestrator will not activate the claim, the hold is dropped unanswered and the
    // touch can still end as a lift.
    if (enrolled && !arbiter.take()) return
    // Without an orchestrator, the parent is asked not to intercept, so an ancestor cannot take
    // the touch during the hold.
    if (!enrolled) list.parent?.requestDisallowInterceptTouchEvent(true)

    answered = true
    // Only DRAG enters dragging; an EDIT hold is answered and its later lift simply ends the
    // touch.
    dragging = hold == Hold.DRAG
    // While dragging, every other recognizer waits for this one.
    if (dragging && enrolled) arbiter.holdsEveryone = true
    host.holdBegan(hold, lastX, lastY)
  }

  private inner class Arbiter : GestureHandler() {
    /** Set while a drag is active: every other recognizer waits for this one. */
    var holdsEveryone = false

    private var recorded = false

    init {
      // Each arbiter gets its own tag.
      tag = nextTag--
    }

    fun enrol(event: MotionEvent): Boolean {
      // A claim still recorded from an earlier touch blocks enrolment until onReset clears it, and
      // the touch is then handled directly.
      if (recorded) return false

      val container = list as? ViewGroup ?: return false
      val pointer = event.getPointerId(event.actionIndex)
      // Pointer ids outside 0 to 16 are not enrolled.
      if (pointer !in 0 until MAX_POINTERS) return false
      val orchestrator = orchestratorAbove(container) ?: return false
      try {
        // recorded is set only after recordHandlerIfNotPresent returns, so a thrown
        // IllegalStateException leaves the handler unrecorded.
        orchestrator.recordHandlerIfNotPresent(this, list)
        recorded = true
        startTrackingPointer(pointer)
        // Only a handler that reached BEGAN counts as enrolled.
        begin()
        if (state == STATE_BEGAN) return true
      } catch (e: IllegalStateException) {
        // Recording failed: the touch is handled without the orchestrator.
      }
      return false
    }

    /** Pointer events routed here by the orchestrator while enrolled. */
    override fun onHandle(event: MotionEvent, sourceEvent: MotionEvent) {
      when (event.actionMasked) {
        MotionEvent.ACTION_MOVE -> this@CarryDayRowTouch.moved(event.x, event.y)
        MotionEvent.ACTION_UP -> this@CarryDayRowTouch.lifted(event.eventTime)
        // Unlike onTouchEvent, a lifted extra finger also gives up the touch here.
        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> this@CarryDayRowTouch.giveUp()
      }
    }

    /** Activate and end at once; true when the activation took. */
    fun recognize(): Boolean {
      if (!recorded) return false

      activate()
      // The state is read between activate and end because end moves the handler out of ACTIVE.
      val ended = state == STATE_ACTIVE
      end()
      return ended
    }

    /** Fail a pending claim so other recognizers may proceed. */
    fun release() {
      if (recorded && state == STATE_BEGAN) fail()
    }

    /** Activate for a hold; true when this handler became active. */
    fun take(): Boolean {
      if (!recorded) return false

      activate()
      return state == STATE_ACTIVE
    }

    fun finish() {
      if (recorded) end()
    }

    /** Cancel a pending claim whose touch was cancelled. */
    fun intercepted() {
      if (recorded && state == STATE_BEGAN) cancel()
    }

    fun drop() {
      if (recorded) cancel()
    }

    /** A cancelled or failed claim ends the touch. */
    override fun onCancel() = prevented()
    override fun onFail() = prevented()

    /**
     * After a reset the next press may enrol again, and until then moves and lifts come through
     * onTouchEvent.
     */
    override fun onReset() {
      recorded = false
      enrolled = false
      holdsEveryone = false
    }

    override fun shouldRequireToWaitForFailure(handler: GestureHandler): Boolean {
      // Returns true for every handler while a drag holds; otherwise only for tap handlers whose
      // view is an ancestor of the list.
      if (holdsEveryone) return true
      // Taps on views above this list wait for this one.
      if (handler !is TapGestureHandler || !isAbove(handler)) return false
      return true
    }

    /** True when the handler's view is an ancestor of this list. */
    private fun isAbove(handler: GestureHandler): Boolean {
      // Falls back to the detector's host view when the handler has no view; with neither, the
      // handler is not above.
      val root = (handler.view ?: handler.hostDetectorView) ?: return false
      // The walk starts at the list's parent, so a handler on the list itself does not count.
      var parent: ViewParent? = list.parent
      while (parent != null) {
        if (parent === root) return true
        parent = parent.parent
      }
      return false
    }
  }

  companion object {
    private const val LONG_PRESS_MS = 300f
    private const val DRAG_START_MS = 150f
    private const val TAP_MAX_MS = 250f
    private const val MAX_POINTERS = 17
    private var nextTag = -0x40000000

    /**
     * Assignable lookup that by default finds the gesture-handler root view from the list and
     * takes its orchestrator; null means the touch is handled without enrolment.
     */
    var orchestratorAbove: (ViewGroup) -> GestureHandlerOrchestrator? = {
      RNGestureHandlerRootView.findGestureHandlerRootView(it)?.orchestrator
    }
  }
}
