/*
 * Translates prop updates for a year view into typed calls on view manager U and falls back to the
 * base delegate for unknown names. Numeric props arrive as Double and are narrowed where the
 * setter needs it. Unset values become 0, 0.0, false or null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class NativeYearViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & NativeYearViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public NativeYearViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "year":
        // intValue truncates toward zero, so 2024.7 becomes 2024. A non-Double value throws
        // ClassCastException.
        mViewManager.setYear(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "todayBackgroundColor":
        mViewManager.setTodayBackgroundColor(view, value == null ? null : (String) value);
        break;
      case "todayTimestamp":
        // The timestamp stays a double with no narrowing, and a null timestamp becomes 0.0.
        mViewManager.setTodayTimestamp(view, value == null ? 0.0 : ((Double) value).doubleValue());
        break;
      case "highlightCurrentDay":
        mViewManager.setHighlightCurrentDay(view, value == null ? false : (boolean) value);
        break;
      case "highlightCurrentMonth":
        mViewManager.setHighlightCurrentMonth(view, value == null ? false : (boolean) value);
        break;
      case "firstDayOfWeek":
        // Uses the same narrowing as year, so 1.0 gives 1 and null gives 0.
        mViewManager.setFirstDayOfWeek(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "todayTextColor":
        mViewManager.setTodayTextColor(view, value == null ? null : (String) value);
        break;
      case "currentMonthTextColor":
        mViewManager.setCurrentMonthTextColor(view, value == null ? null : (String) value);
        break;
      case "dayTextColor":
        mViewManager.setDayTextColor(view, value == null ? null : (String) value);
        break;
      case "monthNames":
        // The array is cast directly with no default, so a null value reaches the setter as null.
        mViewManager.setMonthNames(view, (ReadableArray) value);
        break;
      case "monthLabels":
        mViewManager.setMonthLabels(view, (ReadableArray) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
