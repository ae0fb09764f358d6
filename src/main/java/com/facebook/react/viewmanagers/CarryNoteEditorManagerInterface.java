/*
 * Declares the note editor's prop setters and commands. Text, colors and JSON payloads are all
 * Strings, font size is a double and the two flags are booleans. Each command method takes the
 * view plus the positional values the delegate reads from its args array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryNoteEditorManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setAutoFocus(T view, boolean value);
  void setBlocksJson(T view, @Nullable String value);
  void setEditable(T view, boolean value);
  void setFontSize(T view, double value);
  void setPlaceholder(T view, @Nullable String value);
  void setPlaceholderColor(T view, @Nullable String value);
  void setAccentColor(T view, @Nullable String value);
  void setTextColor(T view, @Nullable String value);
  void setHighlightColor(T view, @Nullable String value);
  void setAttachmentUrisJson(T view, @Nullable String value);
  void setAttachmentMetaJson(T view, @Nullable String value);
  void insertImage(T view, String uri);
  /**
   * The parameters follow the order in which the delegate reads them: uri, name, size, mime.
   */
  void insertFileChip(T view, String uri, String name, int size, String mime);
  void removeAttachmentBlock(T view, String uri);
  void recoverSuppressedPaste(T view);
  void focus(T view);
  void focusAtEnd(T view);
  void blur(T view);
  void toggleMark(T view, String mark);
  void toggleCodeBlock(T view);
  void setLink(T view, String href);
}
