/*
 * Stand-in for React Native's FabricUIManager: the renderer JS drives. It creates a component's
 * view through the view manager of that name (from the packages' createViewManagers), applies
 * each transaction of props as one mount (its listeners are told before and after), runs view
 * commands, and drops views. Each view gets a new React tag.
 */
package com.facebook.react.fabric;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UIManagerListener;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FabricUIManager implements UIManager {
  private final Map<String, ViewManager> mViewManagers = new HashMap<>();
  private final Map<Integer, View> mViews = new HashMap<>();
  private final Map<Integer, ViewManager> mManagers = new HashMap<>();
  private final CopyOnWriteArrayList<UIManagerListener> mListeners = new CopyOnWriteArrayList<>();
  private int mNextReactTag = 2;

  public FabricUIManager(List<ViewManager> viewManagers) {
    for (ViewManager manager : viewManagers) mViewManagers.put(manager.getName(), manager);
  }

  @Override
  public void addUIManagerEventListener(UIManagerListener listener) {
    mListeners.add(listener);
  }

  @Override
  public void removeUIManagerEventListener(UIManagerListener listener) {
    mListeners.remove(listener);
  }

  /** A new view of the component, with its first props applied. */
  public View createView(String componentName, ThemedReactContext context, ReadableMap props) {
    ViewManager manager = mViewManagers.get(componentName);
    if (manager == null) throw new IllegalArgumentException("no view manager for " + componentName);
    int reactTag = mNextReactTag;
    mNextReactTag += 2;
    View view = manager.createView(reactTag, context);
    mViews.put(reactTag, view);
    mManagers.put(reactTag, manager);
    updateProps(reactTag, props);
    return view;
  }

  public void updateProps(int reactTag, ReadableMap props) {
    View view = mViews.get(reactTag);
    if (view == null) return;
    for (UIManagerListener listener : mListeners) listener.willMountItems(this);
    mManagers.get(reactTag).updateProperties(view, props);
    for (UIManagerListener listener : mListeners) listener.didMountItems(this);
  }

  public void dispatchCommand(int reactTag, String commandName, @Nullable ReadableArray args) {
    View view = mViews.get(reactTag);
    if (view != null) mManagers.get(reactTag).receiveCommand(view, commandName, args);
  }

  /** Takes the view out of its parent and lets its manager release it. */
  public void dropView(int reactTag) {
    View view = mViews.remove(reactTag);
    ViewManager manager = mManagers.remove(reactTag);
    if (view == null) return;
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    manager.onDropViewInstance(view);
  }
}
