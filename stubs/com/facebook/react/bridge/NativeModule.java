/*
 * Stand-in for React Native's NativeModule: a named native object that JS calls.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}
