/*
 * Declares the setters and commands a view manager must provide for the day list content view, one
 * method per prop, each taking the target view and its value. Colors are nullable Integer, so a
 * cleared color prop can be passed on as null. Booleans, the float font scale and the double
 * insets are primitives and can never be null. The last two methods set no prop and act on the
 * view directly.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryDayListContentManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setModel(T view, String value);
  void setEditingId(T view, String value);
  void setActive(T view, boolean value);
  void setDragEnabled(T view, boolean value);
  void setHapticsEnabled(T view, boolean value);
  void setReduceMotion(T view, boolean value);
  void setTrailingBadge(T view, boolean value);
  void setTrailingFill(T view, boolean value);
  void setFontScale(T view, float value);
  /**
   * tapCompletes is the only nullable String here, while model is declared as a plain String.
   */
  void setTapCompletes(T view, @Nullable String value);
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
  void setFlashColor(T view, @Nullable Integer value);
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
  void setTopInset(T view, double value);
  void setBottomInset(T view, double value);
  /**
   * flashRow takes a row id and a primitive int color, unlike the nullable Integer color setters,
   * so a caller must always supply a color.
   */
  void flashRow(T view, String id, int color);
  void cancelTouches(T view);
}
