/*
 * Declares the property setters that a toast view manager must implement for view type T. Each
 * setter receives the target view and one prop value. Nullable String and Integer parameters can
 * be null when no value is given, while boolean, int and float parameters always carry a value.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryToastManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setKind(T view, @Nullable String value);
    void setVisible(T view, boolean value);
    void setTitle(T view, @Nullable String value);
    void setMessage(T view, @Nullable String value);
    void setActionLabel(T view, @Nullable String value);
    void setDuration(T view, int value);
    void setIconUri(T view, @Nullable String value);
    void setIcon(T view, @Nullable String value);
    /**
     * Colour props take a boxed Integer, so null can mean that no colour was given, which no int
     * colour value could express.
     */
    void setAccentColor(T view, @Nullable Integer value);
    void setBrandColor(T view, @Nullable Integer value);
    void setDangerColor(T view, @Nullable Integer value);
    void setSurfaceColor(T view, @Nullable Integer value);
    void setInkColor(T view, @Nullable Integer value);
    void setMutedInkColor(T view, @Nullable Integer value);
    void setEnableSwipeDismiss(T view, boolean value);
    void setAutoDismiss(T view, boolean value);
    void setHapticsEnabled(T view, boolean value);
    void setReduceMotion(T view, boolean value);
    /**
     * Card height is the only fractional prop here, while the two count props below are whole
     * ints.
     */
    void setCardHeight(T view, float value);
    void setCarriedCount(T view, int value);
    void setNewCount(T view, int value);
    void setHeroWeekday(T view, @Nullable String value);
    void setHeroDay(T view, @Nullable String value);
    void setHeroMonth(T view, @Nullable String value);
}
