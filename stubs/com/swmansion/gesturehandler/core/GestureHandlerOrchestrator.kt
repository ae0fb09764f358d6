/*
 * Stand-in for react-native-gesture-handler's GestureHandlerOrchestrator: holds the handlers in
 * play for the current touch under one root view, hands them the touch's events in their views'
 * coordinates, and arbitrates: a handler that must wait for another's failure stays BEGAN until
 * that one fails (then activates) or is recognized (then is cancelled), one handler becoming
 * active cancels the others, and once none is BEGAN or ACTIVE every handler is reset.
 */
package com.swmansion.gesturehandler.core

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class GestureHandlerOrchestrator(private val root: ViewGroup) {
  private val handlers = ArrayList<GestureHandler>()
  private val awaiting = LinkedHashSet<GestureHandler>()
  private val rootSpot = IntArray(2)
  private val viewSpot = IntArray(2)

  /** Takes [handler] into the current touch for [view]; a handler of another orchestrator throws. */
  fun recordHandlerIfNotPresent(handler: GestureHandler, view: View) {
    if (handler in handlers) return
    check(handler.orchestrator == null || handler.orchestrator === this) { "handler ${handler.tag} belongs to another orchestrator" }
    handler.view = view
    handler.orchestrator = this
    handlers.add(handler)
  }

  /** Hands the event to every handler in play, in its view's coordinates. */
  fun onTouchEvent(event: MotionEvent) {
    root.getLocationInWindow(rootSpot)
    for (handler in handlers.toList()) {
      if (handler.orchestrator !== this || handler.state.finished()) continue
      val view = handler.view ?: continue
      view.getLocationInWindow(viewSpot)
      val local = MotionEvent.obtain(event)
      local.offsetLocation((rootSpot[0] - viewSpot[0]).toFloat(), (rootSpot[1] - viewSpot[1]).toFloat())
      handler.onHandle(local, event)
      local.recycle()
    }
  }

  /** A handler in play that [handler] must wait for, or null. */
  internal fun awaited(handler: GestureHandler): GestureHandler? = handlers.firstOrNull {
    it !== handler && (it.state == GestureHandler.STATE_BEGAN || it.state == GestureHandler.STATE_ACTIVE) &&
      it.shouldRequireToWaitForFailure(handler)
  }

  internal fun await(handler: GestureHandler) {
    awaiting.add(handler)
  }

  internal fun stateChanged(handler: GestureHandler, previous: Int, next: Int) {
    when (next) {
      GestureHandler.STATE_ACTIVE -> {
        awaiting.remove(handler)
        for (other in handlers.toList()) {
          if (other !== handler && (other.state == GestureHandler.STATE_BEGAN || other.state == GestureHandler.STATE_ACTIVE)) {
            awaiting.remove(other)
            other.cancel()
          }
        }
      }
      GestureHandler.STATE_END, GestureHandler.STATE_FAILED, GestureHandler.STATE_CANCELLED -> {
        awaiting.remove(handler)
        val recognized = next == GestureHandler.STATE_END && previous == GestureHandler.STATE_ACTIVE
        for (waiter in awaiting.toList()) {
          if (awaited(waiter) != null) continue
          awaiting.remove(waiter)
          if (recognized) waiter.cancel() else waiter.activate()
        }
        if (handlers.none { it.state == GestureHandler.STATE_BEGAN || it.state == GestureHandler.STATE_ACTIVE }) {
          val done = handlers.toList()
          handlers.clear()
          awaiting.clear()
          for (it in done) {
            it.orchestrator = null
            it.reset()
          }
        }
      }
    }
  }

  private fun Int.finished() =
    this == GestureHandler.STATE_END || this == GestureHandler.STATE_FAILED || this == GestureHandler.STATE_CANCELLED
}
