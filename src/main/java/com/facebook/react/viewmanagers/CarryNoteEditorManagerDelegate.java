/*
 * Forwards the note editor's props and commands to its view manager. Unlike the other delegates
 * here, it passes every color prop on as a raw String instead of resolving it through
 * ColorPropConverter. Blocks and attachment data arrive as JSON strings and nothing is parsed
 * here. receiveCommand dispatches by command name and reads positional arguments from the args
 * array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class CarryNoteEditorManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryNoteEditorManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryNoteEditorManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "accentColor":
        // Accent color stays a String, or null when cleared; the other color props below are
        // handled the same way.
        mViewManager.setAccentColor(view, value == null ? null : (String) value);
        break;
      case "attachmentMetaJson":
        mViewManager.setAttachmentMetaJson(view, value == null ? null : (String) value);
        break;
      case "attachmentUrisJson":
        mViewManager.setAttachmentUrisJson(view, value == null ? null : (String) value);
        break;
      case "autoFocus":
        mViewManager.setAutoFocus(view, value == null ? false : (boolean) value);
        break;
      case "blocksJson":
        mViewManager.setBlocksJson(view, value == null ? null : (String) value);
        break;
      case "editable":
        mViewManager.setEditable(view, value == null ? false : (boolean) value);
        break;
      case "fontSize":
        // The cast unboxes a Double directly to double, so null becomes 0.0 and any value that is
        // not a Double throws ClassCastException.
        mViewManager.setFontSize(view, value == null ? 0.0 : (double) value);
        break;
      case "highlightColor":
        mViewManager.setHighlightColor(view, value == null ? null : (String) value);
        break;
      case "placeholder":
        mViewManager.setPlaceholder(view, value == null ? null : (String) value);
        break;
      case "placeholderColor":
        mViewManager.setPlaceholderColor(view, value == null ? null : (String) value);
        break;
      case "textColor":
        mViewManager.setTextColor(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(
      T view,
      String commandName,
      @Nullable ReadableArray args) {
    switch (commandName) {
      case "insertImage":
        mViewManager.insertImage(view, args.getString(0));
        break;
      case "insertFileChip":
        // Reads four arguments by position, in the order uri, name, size and mime, with size taken
        // through getInt.
        mViewManager.insertFileChip(view, args.getString(0), args.getString(1), args.getInt(2), args.getString(3));
        break;
      case "removeAttachmentBlock":
        mViewManager.removeAttachmentBlock(view, args.getString(0));
        break;
      case "recoverSuppressedPaste":
        // Commands with no arguments, such as this one and focus, focusAtEnd, blur and
        // toggleCodeBlock, never read args, so args may be null for them.
        mViewManager.recoverSuppressedPaste(view);
        break;
      case "focus":
        mViewManager.focus(view);
        break;
      case "focusAtEnd":
        mViewManager.focusAtEnd(view);
        break;
      case "blur":
        mViewManager.blur(view);
        break;
      case "toggleMark":
        mViewManager.toggleMark(view, args.getString(0));
        break;
      case "toggleCodeBlock":
        mViewManager.toggleCodeBlock(view);
        break;
      case "setLink":
        mViewManager.setLink(view, args.getString(0));
        break;
      // Unknown command names fall through and are ignored.
      default:
    }
  }
}
