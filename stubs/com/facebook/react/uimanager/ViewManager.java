/*
 * Stand-in for React Native's ViewManager: creates the views of one component, applies a
 * transaction of props through its delegate, runs commands, and lets a view go.
 */
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  protected @Nullable ViewManagerDelegate<T> getDelegate() {
    return null;
  }

  /** A new view of the component, with its React tag as its id. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Applies one transaction of props, then tells the manager the transaction is complete. */
  public void updateProperties(T view, ReadableMap props) {
    ViewManagerDelegate<T> delegate = getDelegate();
    if (delegate != null) {
      for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
        Object value = prop.getValue();
        // Array and object props reach the delegate as React Native hands them over.
        if (value instanceof java.util.List) value = props.getArray(prop.getKey());
        else if (value instanceof Map) value = props.getMap(prop.getKey());
        delegate.setProperty(view, prop.getKey(), value);
      }
    }
    onAfterUpdateTransaction(view);
  }

  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    ViewManagerDelegate<T> delegate = getDelegate();
    if (delegate != null) delegate.receiveCommand(view, commandName, args);
  }

  protected void onAfterUpdateTransaction(T view) {}

  public void onDropViewInstance(T view) {}

  public @Nullable Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public @Nullable Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
    return null;
  }
}
