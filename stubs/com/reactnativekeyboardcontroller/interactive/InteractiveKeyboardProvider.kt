/*
 * Stand-in for react-native-keyboard-controller's InteractiveKeyboardProvider: the flag that says
 * a hand is moving the keyboard, and the handler a dismissal asks first. dismiss closes the
 * keyboard (and drops focus unless it is to be kept) only when no handler takes the dismissal.
 */
package com.reactnativekeyboardcontroller.interactive

import android.view.View
import android.view.WindowInsets

object InteractiveKeyboardProvider {
  var interactive: Boolean = false

  /** Given keepFocus; returns true when it has taken the dismissal over. */
  var dismissHandler: ((Boolean) -> Boolean)? = null

  fun dismiss(view: View, keepFocus: Boolean) {
    if (dismissHandler?.invoke(keepFocus) == true) return
    view.windowInsetsController?.hide(WindowInsets.Type.ime())
    if (!keepFocus) view.rootView.findFocus()?.clearFocus()
  }
}
