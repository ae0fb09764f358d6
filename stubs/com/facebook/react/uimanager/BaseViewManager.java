/*
 * Stand-in for React Native's BaseViewManager: the setters of the props every view has.
 */
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.Nullable;

/**
 * Only four shared props, set on the view directly; React Native's also handles transform, zIndex
 * and more.
 */
public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> extends ViewManager<T, C> {
  public void setBackgroundColor(T view, int backgroundColor) {
    view.setBackgroundColor(backgroundColor);
  }

  public void setOpacity(T view, float opacity) {
    view.setAlpha(opacity);
  }

  public void setAccessibilityLabel(T view, @Nullable String accessibilityLabel) {
    view.setContentDescription(accessibilityLabel);
  }

  public void setTestId(T view, @Nullable String testId) {
    view.setTag(testId);
  }
}
