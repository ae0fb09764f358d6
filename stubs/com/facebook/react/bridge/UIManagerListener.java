/*
 * Stand-in for React Native's UIManagerListener: told around each transaction the renderer
 * mounts.
 */
package com.facebook.react.bridge;

public interface UIManagerListener {
  void willDispatchViewUpdates(UIManager uiManager);

  void willMountItems(UIManager uiManager);

  void didMountItems(UIManager uiManager);

  void didDispatchMountItems(UIManager uiManager);

  void didScheduleMountItems(UIManager uiManager);
}
