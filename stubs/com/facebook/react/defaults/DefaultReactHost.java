/*
 * Stand-in for React Native's DefaultReactHost: builds the application's React host from the
 * packages of its ReactNativeHost.
 */
package com.facebook.react.defaults;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.runtime.ReactHostImpl;

public class DefaultReactHost {
  private static ReactHostImpl sReactHost;

  public static synchronized ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
    if (sReactHost == null) sReactHost = new ReactHostImpl(context, reactNativeHost.getReactPackages());
    return sReactHost;
  }
}
