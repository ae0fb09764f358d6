/*
 * Stand-in for React Native's ThemedReactContext: the context views are created with. Its base is
 * the activity (for the theme), and it speaks for the application's ReactApplicationContext:
 * the current activity, lifecycle, JS modules and UIManager are that context's.
 */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.common.LifecycleState;

/**
 * Holds the surface id it is given at construction and never changes it;
 * UIManagerHelper.getSurfaceId reads it through a view's context, and a view whose context is of
 * any other class gets -1.
 */
public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext mReactApplicationContext;
  private final int mSurfaceId;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base, int surfaceId) {
    super(base);
    mReactApplicationContext = reactApplicationContext;
    mSurfaceId = surfaceId;
  }

  public int getSurfaceId() {
    return mSurfaceId;
  }

  @Override
  public @Nullable Activity getCurrentActivity() {
    return mReactApplicationContext.getCurrentActivity();
  }

  @Override
  public LifecycleState getLifecycleState() {
    return mReactApplicationContext.getLifecycleState();
  }

  @Override
  public boolean hasActiveReactInstance() {
    return mReactApplicationContext.hasActiveReactInstance();
  }

  @Override
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mReactApplicationContext.addLifecycleEventListener(listener);
  }

  @Override
  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mReactApplicationContext.removeLifecycleEventListener(listener);
  }

  @Override
  public void emitToJS(String name, @Nullable Object payload) {
    mReactApplicationContext.emitToJS(name, payload);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return mReactApplicationContext.getJSModule(jsInterface);
  }

  @Override
  public @Nullable UIManager getFabricUIManager() {
    return mReactApplicationContext.getFabricUIManager();
  }
}
