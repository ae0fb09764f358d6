/*
 * Stand-in for React Native's BaseViewManagerDelegate: the props every view has (background
 * colour, opacity, accessibility label, test id), for the codegen delegates to fall back on. Any
 * other prop and every command are ignored.
 */
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>>
    implements ViewManagerDelegate<T> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "backgroundColor":
        Integer color = ColorPropConverter.getColor(value, view.getContext());
        mViewManager.setBackgroundColor(view, color == null ? 0 : color);
        break;
      case "opacity":
        mViewManager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "accessibilityLabel":
        mViewManager.setAccessibilityLabel(view, (String) value);
        break;
      case "testID":
        mViewManager.setTestId(view, (String) value);
        break;
      default:
        break;
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {}
}
