/*
 * Forwards the composer field's props and commands to its view manager. Color props are resolved
 * through ColorPropConverter, numbers arrive boxed as Double and are narrowed to the setter's type,
 * and a null prop becomes the type's default. receiveCommand matches commands by name and reads
 * their positional arguments from args by index.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * U is both a base view manager and a composer interface, so mViewManager takes base view props as
 * well as the composer's own.
 */
public class CarryComposerFieldManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CarryComposerFieldManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CarryComposerFieldManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Names not matched here go to super, which handles the props common to all views.
    switch (propName) {
      case "seed":
        // Strings are cast as they are; null stays null.
        mViewManager.setSeed(view, value == null ? null : (String) value);
        break;
      case "ink":
        // Colours are resolved with the view's context before they reach the setter.
        mViewManager.setInk(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "placeholderInk":
        mViewManager.setPlaceholderInk(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "caretInk":
        mViewManager.setCaretInk(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "placeholder":
        mViewManager.setPlaceholder(view, value == null ? null : (String) value);
        break;
      case "placeholderRoll":
        // JS numbers arrive as Double; intValue truncates toward zero, so 2.7 becomes 2, and null
        // becomes 0.
        mViewManager.setPlaceholderRoll(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "placeholderStay":
        mViewManager.setPlaceholderStay(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "reduceMotion":
        // The Boolean is unboxed; null becomes false.
        mViewManager.setReduceMotion(view, value == null ? false : (boolean) value);
        break;
      case "capitalize":
        mViewManager.setCapitalize(view, value == null ? null : (String) value);
        break;
      case "editable":
        mViewManager.setEditable(view, value == null ? false : (boolean) value);
        break;
      case "acceptsMedia":
        mViewManager.setAcceptsMedia(view, value == null ? false : (boolean) value);
        break;
      case "maxLines":
        mViewManager.setMaxLines(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "inlineWidth":
        // The Double is unboxed as it is, so inlineWidth keeps full precision, unlike the int and
        // float props.
        mViewManager.setInlineWidth(view, value == null ? 0.0 : (double) value);
        break;
      case "fontScale":
        // Narrowed to float, which can drop precision; null becomes 0.
        mViewManager.setFontScale(view, value == null ? 0.0f : ((Double) value).floatValue());
        break;
      case "restLine":
        mViewManager.setRestLine(view, value == null ? false : (boolean) value);
        break;
      case "probe":
        mViewManager.setProbe(view, value == null ? false : (boolean) value);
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
    // Commands are matched by name, and their arguments are read by position in the order the
    // interface declares, e.g. replaceRange reads [start, end, text, caret, rev].
    switch (commandName) {
      case "present":
        // present takes text, rev, ink as a double, capitalize and a focus flag, in that order.
        mViewManager.present(view, args.getString(0), args.getInt(1), args.getDouble(2), args.getString(3), args.getBoolean(4));
        break;
      case "replaceRange":
        mViewManager.replaceRange(view, args.getInt(0), args.getInt(1), args.getString(2), args.getInt(3), args.getInt(4));
        break;
      case "write":
        // write puts text and rev before start and end, the reverse of replaceRange, so callers
        // must build its args in this order.
        mViewManager.write(view, args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3));
        break;
      case "focus":
        // focus, blur and recoverSuppressedPaste read nothing from args.
        mViewManager.focus(view);
        break;
      case "blur":
        mViewManager.blur(view);
        break;
      case "recoverSuppressedPaste":
        mViewManager.recoverSuppressedPaste(view);
        break;
      // A command name matched by no case does nothing.
      default:
    }
  }
}
