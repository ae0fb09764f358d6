/*
 * Stand-in for fbjni's HybridData: the handle a Java object keeps to its native half. There is no
 * native half here, so it holds nothing.
 */
package com.facebook.jni;

public class HybridData {}
