/*
 * Stand-in for React Native's WritableNativeMap. The real one is held in C++ through JNI; here
 * the values are held on the JVM.
 */
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {}
