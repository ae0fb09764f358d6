/*
 * Stand-in for React Native's RootView: the view at the root of a React surface.
 */
package com.facebook.react.uimanager;

public interface RootView {}
