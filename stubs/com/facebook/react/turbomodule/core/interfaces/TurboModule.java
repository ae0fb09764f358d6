/*
 * Stand-in for React Native's TurboModule marker: a module JS loads lazily by name.
 */
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
