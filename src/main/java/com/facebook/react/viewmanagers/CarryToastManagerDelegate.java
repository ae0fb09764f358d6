/*
 * Translates the toast view's props into typed calls on its view manager. Counts and duration are
 * cast from Double and truncated to int, and colors are resolved against the view's Context into
 * nullable Integers. Text fields pass through as nullable Strings, and flags default to false on
 * null. The delegate holds no state of its own; each call writes one prop straight through to the
 * manager.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * U is bounded by BaseViewManager and CarryToastManagerInterface, so the inherited mViewManager
 * field exposes every toast setter.
 */
public class CarryToastManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryToastManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryToastManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "newCount":
        // A count of 3.0 becomes 3 through intValue; a cleared count becomes 0, the same as an
        // explicit zero.
        mViewManager.setNewCount(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "carriedCount":
        mViewManager.setCarriedCount(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "accentColor":
        // Each color prop goes through getColor with the view's Context; a null prop yields a null
        // Integer rather than a default color.
        mViewManager.setAccentColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "iconUri":
        mViewManager.setIconUri(view, value == null ? null : (String) value);
        break;
      case "brandColor":
        mViewManager.setBrandColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "surfaceColor":
        mViewManager.setSurfaceColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "inkColor":
        mViewManager.setInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "mutedInkColor":
        mViewManager.setMutedInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "reduceMotion":
        mViewManager.setReduceMotion(view, value == null ? false : (boolean) value);
        break;
      case "kind":
        // kind arrives as a plain String and is not checked against any fixed set of values here.
        mViewManager.setKind(view, value == null ? null : (String) value);
        break;
      case "title":
        mViewManager.setTitle(view, value == null ? null : (String) value);
        break;
      case "message":
        mViewManager.setMessage(view, value == null ? null : (String) value);
        break;
      case "icon":
        mViewManager.setIcon(view, value == null ? null : (String) value);
        break;
      case "actionLabel":
        mViewManager.setActionLabel(view, value == null ? null : (String) value);
        break;
      case "heroDay":
        mViewManager.setHeroDay(view, value == null ? null : (String) value);
        break;
      case "heroWeekday":
        mViewManager.setHeroWeekday(view, value == null ? null : (String) value);
        break;
      case "heroMonth":
        mViewManager.setHeroMonth(view, value == null ? null : (String) value);
        break;
      case "autoDismiss":
        mViewManager.setAutoDismiss(view, value == null ? false : (boolean) value);
        break;
      case "enableSwipeDismiss":
        mViewManager.setEnableSwipeDismiss(view, value == null ? false : (boolean) value);
        break;
      case "duration":
        // Duration is truncated toward zero, so 2999.7 becomes 2999, and null gives 0.
        mViewManager.setDuration(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "visible":
        mViewManager.setVisible(view, value == null ? false : (boolean) value);
        break;
      case "hapticsEnabled":
        mViewManager.setHapticsEnabled(view, value == null ? false : (boolean) value);
        break;
      case "cardHeight":
        // Card height narrows from Double to float; null gives 0.0f.
        mViewManager.setCardHeight(view, value == null ? 0.0f : ((Double) value).floatValue());
        break;
      case "dangerColor":
        mViewManager.setDangerColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      default:
        // Names not listed above go to BaseViewManagerDelegate.setProperty.
        super.setProperty(view, propName, value);
    }
  }
}
