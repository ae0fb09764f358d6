/*
 * Stand-in for React Native's BaseJavaModule. mEventEmitterCallback is what a codegen spec's
 * emitOnX methods invoke with the event name and value; the host sets it when it creates the
 * module, and it stays null until then.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public abstract class BaseJavaModule implements NativeModule {
  protected @Nullable Callback mEventEmitterCallback;

  public void setEventEmitterCallback(@Nullable Callback eventEmitterCallback) {
    mEventEmitterCallback = eventEmitterCallback;
  }

  @Override
  public void initialize() {}

  @Override
  public void invalidate() {}
}
