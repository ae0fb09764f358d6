/*
 * Routes each prop update for the day list content view to the matching typed setter on the view
 * manager, and each command to its method. setProperty switches on the prop name, converts the
 * loosely typed value into the type the setter declares and substitutes a fixed default when the
 * value is null; names not listed here fall through to the base delegate. receiveCommand matches
 * commands by name and reads their positional arguments from args by index.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * The bounds require U to be both a BaseViewManager and an implementation of
 * CarryDayListContentManagerInterface, so the inherited mViewManager can take the base view props
 * as well as every typed setter called below.
 */
public class CarryDayListContentManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryDayListContentManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryDayListContentManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Java matches string cases by equals, so a prop name must match its case exactly, capital
    // letters included; any other spelling goes to the default branch.
    switch (propName) {
      case "model":
        // String props pass a null value through unchanged, so the setter must accept null (for
        // example, when the prop is removed).
        mViewManager.setModel(view, value == null ? null : (String) value);
        break;
      case "editingId":
        mViewManager.setEditingId(view, value == null ? null : (String) value);
        break;
      case "active":
        // The cast unboxes a Boolean; a value of any other type throws ClassCastException here
        // instead of being converted. Null, such as a cleared prop, becomes false, as it does for
        // the other flags below.
        mViewManager.setActive(view, value == null ? false : (boolean) value);
        break;
      case "dragEnabled":
        mViewManager.setDragEnabled(view, value == null ? false : (boolean) value);
        break;
      case "hapticsEnabled":
        mViewManager.setHapticsEnabled(view, value == null ? false : (boolean) value);
        break;
      case "reduceMotion":
        mViewManager.setReduceMotion(view, value == null ? false : (boolean) value);
        break;
      case "trailingBadge":
        mViewManager.setTrailingBadge(view, value == null ? false : (boolean) value);
        break;
      case "trailingFill":
        mViewManager.setTrailingFill(view, value == null ? false : (boolean) value);
        break;
      case "fontScale":
        // Numbers arrive as Double, so this prop is unboxed and then narrowed to the float the
        // setter declares: 1.25 becomes 1.25f, and null becomes 0.0f.
        mViewManager.setFontScale(view, value == null ? 0.0f : ((Double) value).floatValue());
        break;
      case "tapCompletes":
        mViewManager.setTapCompletes(view, value == null ? null : (String) value);
        break;
      case "inkColor":
        // Unlike the other props, the value goes to the converter without a null check, and the
        // setter gets whatever Integer the converter returns. The view's context lets the
        // converter resolve colors given by platform name and not only as numbers; every color
        // prop below follows the same pattern.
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
      case "flashColor":
        mViewManager.setFlashColor(view, ColorPropConverter.getColor(value, view.getContext()));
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
      case "topInset":
        // Casting an Object to double unboxes a Double, so this inset stays double precision,
        // unlike fontScale; null becomes 0.0.
        mViewManager.setTopInset(view, value == null ? 0.0 : (double) value);
        break;
      case "bottomInset":
        mViewManager.setBottomInset(view, value == null ? 0.0 : (double) value);
        break;
      default:
        // Names that are not listed above, including the common view props the base delegate
        // handles, go up to the base implementation.
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    // The switch has no default branch, so an unknown command name does nothing and raises no
    // error.
    switch (commandName) {
      case "flashRow":
        // flashRow needs args with a string at index 0 and a number at index 1. JS numbers arrive
        // as doubles and getInt converts them, so ["row-3", 400] calls flashRow(view, "row-3",
        // 400).
        mViewManager.flashRow(view, args.getString(0), args.getInt(1));
        break;
      case "cancelTouches":
        // cancelTouches reads nothing from args, so it works even when args is null or empty.
        mViewManager.cancelTouches(view);
        break;
    }
  }
}
