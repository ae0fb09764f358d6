/*
 * Stand-in for React Native's UIManagerType: which renderer a UIManager is.
 */
package com.facebook.react.uimanager.common;

public @interface UIManagerType {
  int LEGACY = 1;
  int FABRIC = 2;
}
