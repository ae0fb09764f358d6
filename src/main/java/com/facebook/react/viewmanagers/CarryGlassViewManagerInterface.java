/*
 * Requires the glass view manager to accept a nullable tint color and two boolean flags, which
 * matches what its delegate converts each prop to.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryGlassViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setTint(T view, @Nullable Integer value);
  void setShown(T view, boolean value);
  void setInteractive(T view, boolean value);
}
