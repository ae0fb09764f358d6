/*
 * Stand-in for react-native-gesture-handler's TapGestureHandler: begins when the finger goes down,
 * recognizes (activates and ends) when it lifts, and fails when it slides too far or is held too
 * long.
 */
package com.swmansion.gesturehandler.core

import android.view.MotionEvent
import kotlin.math.hypot

open class TapGestureHandler : GestureHandler() {
  private var startX = 0f
  private var startY = 0f

  override fun onHandle(event: MotionEvent, sourceEvent: MotionEvent) {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        startX = event.rawX
        startY = event.rawY
        begin()
      }
      MotionEvent.ACTION_MOVE -> if (hypot(event.rawX - startX, event.rawY - startY) > MAX_TRAVEL_PX) fail()
      MotionEvent.ACTION_UP -> if (event.eventTime - event.downTime > MAX_DURATION_MS) fail() else {
        endWhenActive = true
        activate()
      }
      MotionEvent.ACTION_CANCEL -> cancel()
    }
  }

  private companion object {
    const val MAX_TRAVEL_PX = 30f
    const val MAX_DURATION_MS = 500L
  }
}
