/*
 * Stand-in for react-native-gesture-handler's GestureHandler: a recognizer attached to a view,
 * moving through its states (undetermined, began, active, end, failed, cancelled) under the
 * orchestrator that arbitrates between the handlers of one touch. Subclasses take the touch's
 * events in onHandle and hear cancel, fail and reset; shouldRequireToWaitForFailure lets one
 * handler make another wait until it fails.
 */
package com.swmansion.gesturehandler.core

import android.view.MotionEvent
import android.view.View

open class GestureHandler {
  var tag = 0
  var state = STATE_UNDETERMINED
    private set
  /** The view the handler was recorded for. */
  var view: View? = null
    internal set
  /** The view of the detector that hosts this handler, where it has no view of its own. */
  var hostDetectorView: View? = null
  internal var orchestrator: GestureHandlerOrchestrator? = null
  internal var trackedPointer = -1
    private set
  /** Set by a handler whose gesture is already over when it asks to activate: it ends once active. */
  internal var endWhenActive = false

  fun startTrackingPointer(pointerId: Int) {
    trackedPointer = pointerId
  }

  fun begin() {
    if (state == STATE_UNDETERMINED) moveTo(STATE_BEGAN)
  }

  /** Becomes active at once, unless a handler it must wait for has not failed yet. */
  fun activate() {
    if (state != STATE_BEGAN && state != STATE_UNDETERMINED) return
    val waitsFor = orchestrator?.awaited(this)
    if (waitsFor != null) {
      if (state == STATE_UNDETERMINED) moveTo(STATE_BEGAN)
      orchestrator?.await(this)
      return
    }
    moveTo(STATE_ACTIVE)
    if (endWhenActive && state == STATE_ACTIVE) end()
  }

  fun end() {
    if (state == STATE_BEGAN || state == STATE_ACTIVE) moveTo(STATE_END)
  }

  fun fail() {
    if (state == STATE_BEGAN || state == STATE_UNDETERMINED) moveTo(STATE_FAILED)
  }

  fun cancel() {
    if (state == STATE_BEGAN || state == STATE_ACTIVE || state == STATE_UNDETERMINED) moveTo(STATE_CANCELLED)
  }

  internal fun moveTo(next: Int) {
    val previous = state
    state = next
    when (next) {
      STATE_CANCELLED -> onCancel()
      STATE_FAILED -> onFail()
    }
    orchestrator?.stateChanged(this, previous, next)
  }

  internal fun reset() {
    state = STATE_UNDETERMINED
    trackedPointer = -1
    endWhenActive = false
    onReset()
  }

  /** An event of the touch, in the coordinates of the handler's view. */
  open fun onHandle(event: MotionEvent, sourceEvent: MotionEvent) {}

  open fun onCancel() {}

  open fun onFail() {}

  open fun onReset() {}

  /** True when [handler] must wait for this handler to fail before it may activate. */
  open fun shouldRequireToWaitForFailure(handler: GestureHandler): Boolean = false

  companion object {
    const val STATE_UNDETERMINED = 0
    const val STATE_FAILED = 1
    const val STATE_BEGAN = 2
    const val STATE_CANCELLED = 3
    const val STATE_ACTIVE = 4
    const val STATE_END = 5
  }
}
