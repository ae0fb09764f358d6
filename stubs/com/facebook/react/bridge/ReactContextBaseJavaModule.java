/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a module that knows its context.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import androidx.annotation.Nullable;

/**
 * Holds the context it was built with and asks it for the current activity.
 */
public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
  private final ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  protected @Nullable final Activity getCurrentActivity() {
    return mReactApplicationContext.getCurrentActivity();
  }
}
