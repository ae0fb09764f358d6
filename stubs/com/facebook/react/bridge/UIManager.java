/*
 * Stand-in for React Native's UIManager: the renderer whose mount transactions listeners follow.
 */
package com.facebook.react.bridge;

public interface UIManager {
  void addUIManagerEventListener(UIManagerListener listener);

  void removeUIManagerEventListener(UIManagerListener listener);
}
