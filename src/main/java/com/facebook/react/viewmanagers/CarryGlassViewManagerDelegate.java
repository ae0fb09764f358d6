/*
 * Maps the three glass view props onto its view manager. tint is resolved to a nullable Integer
 * color, the two flags default to false on null, and any other name goes to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class CarryGlassViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryGlassViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryGlassViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "tint":
        // A null tint reaches setTint as null rather than as a default color.
        mViewManager.setTint(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "shown":
        // Both shown and interactive read a cleared prop as false.
        mViewManager.setShown(view, value == null ? false : (boolean) value);
        break;
      case "interactive":
        mViewManager.setInteractive(view, value == null ? false : (boolean) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
