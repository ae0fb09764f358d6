/*
 * Stand-in for React Native's UIManagerHelper: finds a view's surface, the UIManager and the
 * event dispatcher of a context.
 */
package com.facebook.react.uimanager;

import android.content.Context;
import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.events.EventDispatcher;

public class UIManagerHelper {
  /** The surface of the view's ThemedReactContext; -1 for a view made outside React. */
  public static int getSurfaceId(View view) {
    Context context = view.getContext();
    return context instanceof ThemedReactContext ? ((ThemedReactContext) context).getSurfaceId() : -1;
  }

  public static @Nullable EventDispatcher getEventDispatcher(ReactContext context) {
    return new EventDispatcher(context);
  }

  public static @Nullable UIManager getUIManager(ReactContext context, int uiManagerType) {
    return context.getFabricUIManager();
  }
}
