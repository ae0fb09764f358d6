/*
 * Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate told whether
 * Fabric renders the root view; this stand-in has one renderer, so the flag changes nothing.
 */
package com.facebook.react.defaults;

import androidx.annotation.Nullable;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
