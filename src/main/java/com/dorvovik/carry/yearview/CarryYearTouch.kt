/*
 * Recognizes single taps on a grid's month tiles and reports press, release and tap to a Host. A
 * down records the landing point and the tile under it. Later moves and lifts then come either
 * straight through onTouchEvent or through the inner Arbiter's onHandle, once the Arbiter has
 * enrolled with the React Native Gesture Handler orchestrator above the grid. The `answered` flag
 * is shared by every path that ends a press, so letGo fires once per press. The Arbiter's onReset
 * clears `enrolled` when RNGH is done with it, which returns event routing to onTouchEvent.
 */
package com.dorvovik.carry.yearview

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
 * Single-tap recognition for the month tiles.
 *
 * Touches are arbitrated with React Native Gesture Handler through a short-lived
 * handler enrolled on the grid's orchestrator.
 */
internal class CarryYearTouch(private val grid: View, private val host: Host) {
  internal interface Host {
    fun monthAt(x: Float, y: Float): Int
    fun pressed(month: Int)
    fun tapped(month: Int)
    fun letGo(month: Int)
  }

  /**
   * Ten dp in pixels; at density 2.5 this is 25 px, and moving farther than that from the landing
   * point abandons the press.
   */
  private val maxTravel = 10f * grid.resources.displayMetrics.density
  private val arbiter = Arbiter()
  private var startX = 0f
  private var startY = 0f
  /**
   * A negative month means no tile lies under the touch; landed then returns early, leaving
   * `answered` true so that later events are ignored.
   */
  private var month = -1
  /**
   * True whenever no press is pending; each ending path sets it before calling letGo, which keeps
   * letGo from firing twice.
   */
  private var answered = true
  // Whether the arbiter is enrolled with RNGH for the current touch; while it is,
  // moves and lifts arrive through the arbiter instead of onTouchEvent.
  private var enrolled = false

  /** Reads a gesture without modifying it and always consumes the event. */
  fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> landed(event)
      // A second finger ends the pending press without a tap.
      MotionEvent.ACTION_POINTER_DOWN -> giveUp()
      MotionEvent.ACTION_MOVE -> if (!enrolled) moved(event.x, event.y)
      MotionEvent.ACTION_UP -> if (!enrolled) lifted()
      // While enrolled, a cancel goes to the arbiter, which cancels only from BEGAN; its onCancel
      // then reaches prevented.
      MotionEvent.ACTION_CANCEL -> if (enrolled) arbiter.intercepted() else prevented()
    }
    // Returning true on the down keeps the rest of the gesture coming to this view.
    return true
  }

  /**
   * Ends any current touch: it pulls an enrolled arbiter off, then releases a pending press
   * without reporting a tap.
   */
  fun cancel() {
    if (enrolled) {
      // Enrolled means RNGH is tracking the pointers; `cancel()` pulls it off
      // the touch.
      arbiter.drop()
    }
    prevented()
  }

  private fun landed(event: MotionEvent) {
    // Clears any press left over from an earlier gesture before the new one is recorded.
    cancel()
    startX = event.x
    startY = event.y
    month = host.monthAt(startX, startY)
    if (month < 0) return
    answered = false
    // True only when the handler reached BEGAN; otherwise moves and lifts keep arriving through
    // onTouchEvent.
    enrolled = arbiter.enrol(event)
    host.pressed(month)
  }

  private fun moved(x: Float, y: Float) {
    if (answered) return
    // Example: a start at (100,100) and a move to (106,108) give a hypot of exactly 10, which is
    // not above a 10 px limit, so the press stays.
    if (hypot(x - startX, y - startY) > maxTravel) giveUp()
  }

  /**
   * Releases a pending press and reports the tap unless RNGH refuses to let the
   * arbiter activate; an enrolled arbiter is ended either way.
   */
  private fun lifted() {
    if (!answered) {
      answered = true
      host.letGo(month)
      // When enrolled, the tap counts only if RNGH lets the arbiter become ACTIVE.
      if (!enrolled || arbiter.recognize()) host.tapped(month)
    }
    if (enrolled) arbiter.finish()
  }

  private fun giveUp() {
    if (answered) return
    answered = true
    host.letGo(month)
    // Failing the arbiter calls onFail, which reaches prevented; that returns at once because
    // `answered` is already set.
    if (enrolled) arbiter.release()
  }

  /**
   * Releases the press without a tap and without touching the arbiter; cancel, the unenrolled
   * cancel and the arbiter's onCancel and onFail all end here.
   */
  private fun prevented() {
    if (answered) return
    answered = true
    host.letGo(month)
  }

  /**
   * A GestureHandler for the grid that lets RNGH arbitrate this tap against other handlers, and
   * passes the pointer events it receives back to the outer tracker.
   */
  private inner class Arbiter : GestureHandler() {
    private var recorded = false

    init {
      // Each arbiter takes its own tag, counting down from the companion's starting value.
      tag = nextTag--
    }

    fun enrol(event: MotionEvent): Boolean {
      // A recorded handler refuses a second enrolment until onReset clears the flag.
      if (recorded) return false
      val parent = grid.parent as? ViewGroup ?: return false
      val pointer = event.getPointerId(event.actionIndex)
      if (pointer !in 0 until MAX_POINTERS) return false
      val orchestrator = orchestratorAbove(parent) ?: return false
      // An IllegalStateException from recording or beginning counts as not enrolled.
      try {
        orchestrator.recordHandlerIfNotPresent(this, grid)
        recorded = true
        startTrackingPointer(pointer)
        begin()
        return state == GestureHandler.STATE_BEGAN
      } catch (ignored: IllegalStateException) {
        return false
      }
    }

    override fun onHandle(event: MotionEvent, sourceEvent: MotionEvent) {
      when (event.actionMasked) {
        MotionEvent.ACTION_MOVE -> moved(event.x, event.y)
        MotionEvent.ACTION_UP -> lifted()
        // Another pointer going down or up while enrolled abandons the press.
        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> giveUp()
      }
    }

    /**
     * Activates and ends at once; the result says whether RNGH allowed the ACTIVE state in
     * between.
     */
    fun recognize(): Boolean {
      if (!recorded) return false
      activate()
      val active = state == GestureHandler.STATE_ACTIVE
      end()
      return active
    }

    fun release() {
      if (recorded && state == GestureHandler.STATE_BEGAN) fail()
    }

    fun finish() {
      if (recorded) end()
    }

    fun intercepted() {
      if (recorded && state == GestureHandler.STATE_BEGAN) cancel()
    }

    fun drop() {
      if (recorded) cancel()
    }

    override fun onCancel() = prevented()

    override fun onFail() = prevented()

    override fun onReset() {
      // Clears the enrolment once RNGH has resolved the handler.
      recorded = false
      enrolled = false
    }

    /**
     * Makes the arbiter wait for any tap handler on an ancestor of the grid to fail before it can
     * activate.
     */
    override fun shouldRequireToWaitForFailure(handler: GestureHandler): Boolean {
      return handler is TapGestureHandler && isAbove(handler)
    }

    private fun isAbove(handler: GestureHandler): Boolean {
      // The handler's view, or its detector view, must be an ancestor of the grid.
      val owner =
          handler.view ?: handler.hostDetectorView ?: return false
      // The walk starts at the grid's parent, so a handler owned by the grid itself never matches.
      var current: ViewParent? = grid.parent
      while (current != null) {
        if (current === owner) return true
        current = current.parent
      }
      return false
    }
  }

  internal companion object {
    private const val MAX_POINTERS = 17
    private var nextTag = -3 shl 29

    /** Finds the RNGH orchestrator of the root view enclosing the given group. */
    var orchestratorAbove: (ViewGroup) -> GestureHandlerOrchestrator? = { parent ->
      RNGestureHandlerRootView.findGestureHandlerRootView(parent)?.orchestrator
    }
  }
}
