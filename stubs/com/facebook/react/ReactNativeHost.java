/*
 * Stand-in for React Native's ReactNativeHost: the application's packages and JS entry module.
 */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public Application getApplication() {
    return mApplication;
  }

  /** The packages, for the host that creates modules from them. */
  public List<ReactPackage> getReactPackages() {
    return getPackages();
  }

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();
}
