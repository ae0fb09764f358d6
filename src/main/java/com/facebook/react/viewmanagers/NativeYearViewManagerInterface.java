/*
 * Lists the year view props that a view manager implements for view type T, one setter per prop
 * name handled by the matching delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface NativeYearViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setYear(T view, int value);
    void setTodayBackgroundColor(T view, @Nullable String value);
    void setTodayTimestamp(T view, double value);
    void setHighlightCurrentDay(T view, boolean value);
    void setHighlightCurrentMonth(T view, boolean value);
    void setFirstDayOfWeek(T view, int value);
    void setTodayTextColor(T view, @Nullable String value);
    void setCurrentMonthTextColor(T view, @Nullable String value);
    void setDayTextColor(T view, @Nullable String value);
    /**
     * Both array setters must accept null, because the delegate passes a missing array through
     * unchanged instead of substituting an empty one.
     */
    void setMonthNames(T view, @Nullable ReadableArray value);
    void setMonthLabels(T view, @Nullable ReadableArray value);
}
