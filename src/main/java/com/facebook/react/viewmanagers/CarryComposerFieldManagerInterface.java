/*
 * Declares the composer field's prop setters and commands. Colors arrive resolved as nullable
 * Integers, counts as ints, the inline width as a double and the font scale as a float. Each
 * command method takes the view plus the positional values the delegate reads from its args array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryComposerFieldManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setSeed(T view, @Nullable String value);
  void setInk(T view, @Nullable Integer value);
  void setPlaceholderInk(T view, @Nullable Integer value);
  void setCaretInk(T view, @Nullable Integer value);
  void setPlaceholder(T view, @Nullable String value);
  void setPlaceholderRoll(T view, int value);
  void setPlaceholderStay(T view, int value);
  void setReduceMotion(T view, boolean value);
  void setCapitalize(T view, @Nullable String value);
  void setEditable(T view, boolean value);
  void setAcceptsMedia(T view, boolean value);
  void setMaxLines(T view, int value);
  void setInlineWidth(T view, double value);
  void setFontScale(T view, float value);
  void setRestLine(T view, boolean value);
  void setProbe(T view, boolean value);
  void present(T view, String text, int rev, double ink, String capitalize, boolean focus);
  void replaceRange(T view, int start, int end, String text, int caret, int rev);
  void write(T view, String text, int rev, int start, int end);
  void focus(T view);
  void blur(T view);
  void recoverSuppressedPaste(T view);
}
