/*
 * Stand-in for React Native's WritableNativeArray. The real one is held in C++ through JNI; here
 * the values are held on the JVM.
 */
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {}
