/*
 * Stand-in for React Native's ReactActivityDelegate: shows the root view of the main component and
 * tells the application's React host when the activity gets a new intent, resumes, pauses and is
 * destroyed.
 */
package com.facebook.react;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final @Nullable String mMainComponentName;
  private @Nullable ReactRootView mReactRootView;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable ReactRootView getReactRootView() {
    return mReactRootView;
  }

  /** The application's host, or null when the application is not a ReactApplication. */
  public @Nullable ReactHost getReactHost() {
    Application application = mActivity.getApplication();
    return application instanceof ReactApplication ? ((ReactApplication) application).getReactHost() : null;
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    if (mMainComponentName == null) return;
    mReactRootView = new ReactRootView(mActivity);
    mActivity.setContentView(mReactRootView);
  }

  public void onNewIntent(Intent intent) {
    ReactHost host = getReactHost();
    if (host != null) host.onNewIntent(intent);
  }

  public void onResume() {
    ReactHost host = getReactHost();
    if (host != null) host.onHostResume(mActivity);
  }

  public void onPause() {
    ReactHost host = getReactHost();
    if (host != null) host.onHostPause(mActivity);
  }

  public void onDestroy() {
    ReactHost host = getReactHost();
    if (host != null) host.onHostDestroy(mActivity);
  }
}
