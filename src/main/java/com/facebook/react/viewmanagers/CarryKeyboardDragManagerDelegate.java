/*
 * Forwards the keyboard drag view's two props and three commands to its view manager. setProperty
 * converts each prop and applies a default when it is null. receiveCommand matches commands by
 * name and reads their positional arguments from args by index.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class CarryKeyboardDragManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryKeyboardDragManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryKeyboardDragManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "fallMs":
        // intValue truncates toward zero, so 250.9 becomes 250 ms; null becomes 0.
        mViewManager.setFallMs(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "reduceMotion":
        mViewManager.setReduceMotion(view, value == null ? false : (boolean) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(
      T view,
      String commandName,
      @Nullable ReadableArray args) {
    switch (commandName) {
      case "moveTo":
        // Commands that take arguments need a non-null args holding them at these indexes; release
        // reads a boolean at 0 and a double at 1.
        mViewManager.moveTo(view, args.getDouble(0));
        break;
      case "begin":
        mViewManager.begin(view);
        break;
      case "release":
        mViewManager.release(view, args.getBoolean(0), args.getDouble(1));
        break;
      // Unknown command names are ignored without error.
      default:
    }
  }
}
