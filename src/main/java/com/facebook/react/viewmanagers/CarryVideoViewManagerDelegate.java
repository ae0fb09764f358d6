/*
 * Routes prop updates and commands for a video view to the view manager U, which must be both a
 * BaseViewManager and a CarryVideoViewManagerInterface. setProperty maps each known prop name to
 * its typed setter and hands any other name to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class CarryVideoViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryVideoViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryVideoViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "source":
        mViewManager.setSource(view, value == null ? null : (String) value);
        break;
      case "paused":
        // A null paused or muted value is passed on as false, because these setters take a
        // primitive boolean.
        mViewManager.setPaused(view, value == null ? false : (boolean) value);
        break;
      case "muted":
        mViewManager.setMuted(view, value == null ? false : (boolean) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    switch (commandName) {
      case "seek":
        // Assumes args is non-null and holds a number at index 0, which is read as a double
        // position.
        mViewManager.seek(view, args.getDouble(0));
        break;
      default:
        // Unknown command names are ignored without error.
        break;
    }
  }
}
