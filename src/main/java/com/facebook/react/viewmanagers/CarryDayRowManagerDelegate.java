/*
 * Routes each prop update for the day row view to the matching typed setter on the view manager.
 * setProperty switches on the prop name, converts the loosely typed value into the type the setter
 * declares, and substitutes a fixed default when the value is null. A cleared prop therefore
 * resets to that default instead of keeping the old value. Names not listed here fall through to
 * the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * U must be both a BaseViewManager for views of type T and a CarryDayRowManagerInterface, so the
 * inherited mViewManager field can call the row setters directly without casts.
 */
public class CarryDayRowManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryDayRowManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryDayRowManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "row":
        // A null row is passed on as null; any non-null value must be a String or the cast throws
        // ClassCastException.
        mViewManager.setRow(view, value == null ? null : (String) value);
        break;
      case "flashColor":
        // ColorPropConverter.getColor resolves the raw prop against the view's Context and yields
        // a nullable Integer; every color prop below uses the same call.
        mViewManager.setFlashColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "trailingBadge":
        // Null becomes false, so a removed boolean prop always turns its setting off; dragEnabled
        // and editing use the same default.
        mViewManager.setTrailingBadge(view, value == null ? false : (boolean) value);
        break;
      case "trailingFill":
        mViewManager.setTrailingFill(view, value == null ? false : (boolean) value);
        break;
      case "dragEnabled":
        mViewManager.setDragEnabled(view, value == null ? false : (boolean) value);
        break;
      case "editing":
        mViewManager.setEditing(view, value == null ? false : (boolean) value);
        break;
      case "fontScale":
        // Numbers arrive boxed as Double and floatValue narrows them to float, e.g. 1.25 stays
        // 1.25, while null yields 0.0f.
        mViewManager.setFontScale(view, value == null ? 0.0f : ((Double) value).floatValue());
        break;
      case "inkColor":
        mViewManager.setInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "muteInkColor":
        mViewManager.setMuteInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "secondaryInkColor":
        mViewManager.setSecondaryInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "hintInkColor":
        mViewManager.setHintInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "doneInkColor":
        mViewManager.setDoneInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "linkInkColor":
        mViewManager.setLinkInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "placeholderColor":
        mViewManager.setPlaceholderColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "lineColor":
        mViewManager.setLineColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "ruleColor":
        mViewManager.setRuleColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "pressTintColor":
        mViewManager.setPressTintColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "chipBadgeColor":
        mViewManager.setChipBadgeColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "avatarFillColor":
        mViewManager.setAvatarFillColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "ringColor":
        mViewManager.setRingColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "sweepColor":
        mViewManager.setSweepColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "uploadScrimColor":
        mViewManager.setUploadScrimColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "onMediaColor":
        mViewManager.setOnMediaColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "failedScrimColor":
        mViewManager.setFailedScrimColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "overdueInkColor":
        mViewManager.setOverdueInkColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "overdueFillColor":
        mViewManager.setOverdueFillColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "pageColor":
        mViewManager.setPageColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      default:
        // Any name not matched above, including the standard view props, is handed to
        // BaseViewManagerDelegate.setProperty.
        super.setProperty(view, propName, value);
    }
  }
}
