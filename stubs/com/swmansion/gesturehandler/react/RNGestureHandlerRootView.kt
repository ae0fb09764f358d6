/*
 * Stand-in for react-native-gesture-handler's RNGestureHandlerRootView: the view at the root of a
 * gesture-handler tree. Every touch that reaches it goes to its orchestrator's handlers first and
 * then on to its children.
 */
package com.swmansion.gesturehandler.react

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.swmansion.gesturehandler.core.GestureHandlerOrchestrator

class RNGestureHandlerRootView(context: Context) : FrameLayout(context) {
  val orchestrator: GestureHandlerOrchestrator? = GestureHandlerOrchestrator(this)

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    orchestrator?.onTouchEvent(ev)
    return super.dispatchTouchEvent(ev)
  }

  companion object {
    /** The nearest RNGestureHandlerRootView at or above [viewGroup], or null. */
    fun findGestureHandlerRootView(viewGroup: ViewGroup): RNGestureHandlerRootView? {
      var at: Any? = viewGroup
      while (at != null) {
        if (at is RNGestureHandlerRootView) return at
        at = (at as? android.view.ViewParent)?.parent
      }
      return null
    }
  }
}
