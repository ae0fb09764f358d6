/*
 * Stand-in for React Native's ReactHost: owns the React context, follows the host activity's
 * lifecycle and new intents, and creates native modules by name.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
  @Nullable ReactContext getCurrentReactContext();

  @Nullable NativeModule getNativeModule(String name);

  void onNewIntent(Intent intent);

  void onHostResume(@Nullable Activity activity);

  void onHostPause(@Nullable Activity activity);

  void onHostDestroy(@Nullable Activity activity);
}
