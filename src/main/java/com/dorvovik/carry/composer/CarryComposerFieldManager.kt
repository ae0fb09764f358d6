/*
 * Registers the native composer field as the React Native view CarryComposerField and forwards
 * every prop and command to CarryComposerFieldView. Each setter passes its value straight to the
 * view, and onAfterUpdateTransaction calls commit once the batch has arrived. The commands
 * present, replaceRange and write each pass a rev with the text. Events the view sends use the
 * CarryComposerFieldEvent names that REGISTRATIONS links to the onField* props.
 */
package com.dorvovik.carry.composer

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryComposerFieldManagerDelegate
import com.facebook.react.viewmanagers.CarryComposerFieldManagerInterface

@ReactModule(name = CarryComposerFieldManager.NAME)
internal class CarryComposerFieldManager :
  SimpleViewManager<CarryComposerFieldView>(),
  CarryComposerFieldManagerInterface<CarryComposerFieldView> {
  /**
   * getDelegate returns this single instance, and it routes incoming props and commands by name to
   * the overrides below, such as maxLines to setMaxLines.
   */
  private val delegate: ViewManagerDelegate<CarryComposerFieldView> =
    CarryComposerFieldManagerDelegate(this)

  override fun getDelegate() = delegate

  override fun getName() = NAME

  override fun createViewInstance(context: ThemedReactContext) = CarryComposerFieldView(context)

  // Props set in this transaction are applied to the view together.
  override fun onAfterUpdateTransaction(view: CarryComposerFieldView) {
    super.onAfterUpdateTransaction(view)
    // commit comes after super, so every setter in this batch has already run when it is called.
    view.commit()
  }

  // Lets the view stop its work before it is dropped.
  override fun onDropViewInstance(view: CarryComposerFieldView) {
    // release runs before super, while the base class still holds the view.
    view.release()
    super.onDropViewInstance(view)
  }

  /**
   * Maps each topField* name to its onField* registration, so an event sent under
   * CarryComposerFieldEvent.CHANGE reaches the JS onFieldChange handler.
   */
  override fun getExportedCustomDirectEventTypeConstants() =
    CarryComposerFieldEvent.REGISTRATIONS

  @ReactProp(name = "seed")
  override fun setSeed(view: CarryComposerFieldView, value: String?) {
    view.setSeedJson(value)
  }

  @ReactProp(name = "ink", customType = "Color")
  override fun setInk(view: CarryComposerFieldView, value: Int?) {
    view.setInk(value)
  }

  @ReactProp(name = "placeholderInk", customType = "Color")
  override fun setPlaceholderInk(view: CarryComposerFieldView, value: Int?) {
    view.setPlaceholderInk(value)
  }

  @ReactProp(name = "caretInk", customType = "Color")
  override fun setCaretInk(view: CarryComposerFieldView, value: Int?) {
    view.setCaretInk(value)
  }

  @ReactProp(name = "placeholder")
  override fun setPlaceholder(view: CarryComposerFieldView, value: String?) {
    view.setPlaceholderText(value)
  }

  @ReactProp(name = "placeholderRoll")
  override fun setPlaceholderRoll(view: CarryComposerFieldView, value: Int) {
    view.setPlaceholderRoll(value)
  }

  @ReactProp(name = "placeholderStay")
  override fun setPlaceholderStay(view: CarryComposerFieldView, value: Int) {
    view.setPlaceholderStay(value)
  }

  @ReactProp(name = "reduceMotion")
  override fun setReduceMotion(view: CarryComposerFieldView, value: Boolean) {
    view.setReduceMotion(value)
  }

  @ReactProp(name = "capitalize")
  override fun setCapitalize(view: CarryComposerFieldView, value: String?) {
    view.setCapitalize(value)
  }

  @ReactProp(name = "editable")
  override fun setEditable(view: CarryComposerFieldView, value: Boolean) {
    // The JS prop editable is passed to setUnlocked, so editable false becomes setUnlocked(false).
    view.setUnlocked(value)
  }

  @ReactProp(name = "acceptsMedia")
  override fun setAcceptsMedia(view: CarryComposerFieldView, value: Boolean) {
    view.setAcceptsMedia(value)
  }

  @ReactProp(name = "maxLines")
  override fun setMaxLines(view: CarryComposerFieldView, value: Int) {
    view.setFieldMaxLines(value)
  }

  @ReactProp(name = "inlineWidth")
  override fun setInlineWidth(view: CarryComposerFieldView, value: Double) {
    view.setInlineWidth(value)
  }

  @ReactProp(name = "fontScale")
  override fun setFontScale(view: CarryComposerFieldView, value: Float) {
    view.setFontScale(value)
  }

  @ReactProp(name = "restLine")
  override fun setRestLine(view: CarryComposerFieldView, value: Boolean) {
    view.setRestLine(value)
  }

  override fun present(
    view: CarryComposerFieldView,
    text: String,
    rev: Int,
    ink: Double,
    capitalize: String,
    focus: Boolean,
  ) {
    // ink arrives here as a Double, unlike the Int color props. capitalize is a non-null String
    // here, while the capitalize prop may be null.
    view.present(text, rev, ink, capitalize, focus)
  }

  override fun replaceRange(
    view: CarryComposerFieldView,
    start: Int,
    end: Int,
    text: String,
    caret: Int,
    rev: Int,
  ) {
    // start, end, caret and rev pass through unchanged. No range is checked at this level.
    view.replaceRange(start, end, text, caret, rev)
  }

  override fun write(
    view: CarryComposerFieldView,
    text: String,
    rev: Int,
    start: Int,
    end: Int,
  ) {
    // write takes start and end after text and rev, while replaceRange takes them first. Each call
    // must follow its own view method's argument order.
    view.write(text, rev, start, end)
  }

  override fun focus(view: CarryComposerFieldView) {
    view.focusField()
  }

  override fun blur(view: CarryComposerFieldView) {
    view.blurField()
  }

  override fun recoverSuppressedPaste(view: CarryComposerFieldView) {
    view.recoverSuppressedPaste()
  }

  // Accepted and ignored.
  @ReactProp(name = "probe")
  override fun setProbe(view: CarryComposerFieldView, value: Boolean) {}

  companion object {
    const val NAME: String = "CarryComposerField"
    const val CONTRACT: Int = 2
  }
}
