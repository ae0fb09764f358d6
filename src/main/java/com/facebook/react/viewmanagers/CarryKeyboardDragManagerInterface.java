/*
 * Declares the drag view's setters and the begin, moveTo and release commands, with release taking
 * a commit flag and a destination.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryKeyboardDragManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setFallMs(T view, int value);
  void setReduceMotion(T view, boolean value);
  void moveTo(T view, double translateY);
  void begin(T view);
  void release(T view, boolean commit, double destination);
}
