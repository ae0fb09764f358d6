/*
 * Stand-in for React Native's Promise: native code settles it once, and the result goes to whoever
 * waits for it on the JS side (here: the host or a test).
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, @Nullable String message);

  void reject(String code, @Nullable String message, @Nullable Throwable throwable);
}
