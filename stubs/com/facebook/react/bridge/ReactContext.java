/*
 * Stand-in for React Native's ReactContext: a context that knows the current activity and the
 * host's lifecycle state, tells lifecycle listeners about it, and hands out JS modules. A call on
 * a JS module (such as RCTDeviceEventEmitter.emit) reaches the host's JSEventListener with the
 * event name and payload, as it would reach JS.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;
import com.facebook.react.common.LifecycleState;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  /** Where calls on JS modules go: the host that stands for JS. */
  public interface JSEventListener {
    void onEvent(String name, @Nullable Object payload);
  }

  private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
      new CopyOnWriteArraySet<>();
  private @Nullable WeakReference<Activity> mCurrentActivity;
  private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile @Nullable JSEventListener mJSEventListener;
  private @Nullable UIManager mFabricUIManager;

  public ReactContext(Context base) {
    super(base);
  }

  /** The renderer of this context's views; null until the host has one. */
  public @Nullable UIManager getFabricUIManager() {
    return mFabricUIManager;
  }

  public void setFabricUIManager(@Nullable UIManager uiManager) {
    mFabricUIManager = uiManager;
  }

  public void setJSEventListener(@Nullable JSEventListener listener) {
    mJSEventListener = listener;
  }

  public @Nullable Activity getCurrentActivity() {
    return mCurrentActivity == null ? null : mCurrentActivity.get();
  }

  public LifecycleState getLifecycleState() {
    return mLifecycleState;
  }

  public boolean hasActiveReactInstance() {
    return true;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
    if (mLifecycleState == LifecycleState.RESUMED) listener.onHostResume();
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.remove(listener);
  }

  public void onHostResume(@Nullable Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
    mLifecycleState = LifecycleState.RESUMED;
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostResume();
  }

  public void onHostPause() {
    mLifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    mLifecycleState = LifecycleState.BEFORE_CREATE;
    mCurrentActivity = null;
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostDestroy();
  }

  /** Sends an event to JS: to the host's listener, or nowhere while none is set. */
  public void emitToJS(String name, @Nullable Object payload) {
    JSEventListener listener = mJSEventListener;
    if (listener != null) listener.onEvent(name, payload);
  }

  /** A JS module whose emit(name, payload) calls reach JS through emitToJS. */
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T)
        Proxy.newProxyInstance(
            jsInterface.getClassLoader(),
            new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
              if (method.getName().equals("emit") && args != null && args.length > 0) {
                emitToJS((String) args[0], args.length > 1 ? args[1] : null);
              }
              return null;
            });
  }
}
