/*
 * Stand-in for React Native's bridge Callback: a function JS (or the host) hands to native code.
 */
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
