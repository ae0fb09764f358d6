/*
 * Lists the typed setters a day row view manager must implement, one per prop, each receiving the
 * target view and an already converted value. CarryDayRowManagerDelegate calls these after
 * translating raw prop values, so the parameter types here fix what the delegate converts to.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryDayRowManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  /**
   * Row is the only nullable String prop; the delegate passes null through when the prop is
   * cleared.
   */
  void setRow(T view, @Nullable String value);
  void setFlashColor(T view, @Nullable Integer value);
  void setTrailingBadge(T view, boolean value);
  void setTrailingFill(T view, boolean value);
  void setDragEnabled(T view, boolean value);
  void setEditing(T view, boolean value);
  /**
   * Receives 0.0f when the prop is cleared, so a zero here cannot be told apart from a cleared
   * prop.
   */
  void setFontScale(T view, float value);
  void setInkColor(T view, @Nullable Integer value);
  void setMuteInkColor(T view, @Nullable Integer value);
  void setSecondaryInkColor(T view, @Nullable Integer value);
  void setHintInkColor(T view, @Nullable Integer value);
  void setDoneInkColor(T view, @Nullable Integer value);
  void setLinkInkColor(T view, @Nullable Integer value);
  void setPlaceholderColor(T view, @Nullable Integer value);
  void setLineColor(T view, @Nullable Integer value);
  void setRuleColor(T view, @Nullable Integer value);
  void setPressTintColor(T view, @Nullable Integer value);
  void setChipBadgeColor(T view, @Nullable Integer value);
  void setAvatarFillColor(T view, @Nullable Integer value);
  void setRingColor(T view, @Nullable Integer value);
  void setSweepColor(T view, @Nullable Integer value);
  void setUploadScrimColor(T view, @Nullable Integer value);
  void setOnMediaColor(T view, @Nullable Integer value);
  void setFailedScrimColor(T view, @Nullable Integer value);
  void setOverdueInkColor(T view, @Nullable Integer value);
  void setOverdueFillColor(T view, @Nullable Integer value);
  void setPageColor(T view, @Nullable Integer value);
}
