/*
 * Stand-in for React Native's ReactPackage: the native modules the host can create by name, and
 * the view managers of the package's components.
 */
package com.facebook.react;

import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Collections;
import java.util.List;

public interface ReactPackage {
  default @Nullable NativeModule getModule(String name, ReactApplicationContext reactContext) {
    return null;
  }

  default List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
