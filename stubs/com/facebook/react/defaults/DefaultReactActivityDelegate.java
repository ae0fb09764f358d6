/*
 * Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate that says
 * whether Fabric renders the root view.
 */
package com.facebook.react.defaults;

import androidx.annotation.Nullable;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  private final boolean mFabricEnabled;

  public DefaultReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    mFabricEnabled = fabricEnabled;
  }

  public boolean isFabricEnabled() {
    return mFabricEnabled;
  }
}
