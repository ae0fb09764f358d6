/*
 * Connects React Native's view system to the note editor view. React creates one
 * CarryNoteEditorView per component through this manager. The generated delegate routes each
 * incoming prop and command to the matching override here, and each override hands it to one view
 * method. Prop setters only pass values along; after each update transaction the manager calls
 * commit so the view applies that batch together. When React drops a view, the view is released
 * before the base class drops it.
 */
package com.dorvovik.carry.notes

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryNoteEditorManagerDelegate
import com.facebook.react.viewmanagers.CarryNoteEditorManagerInterface

/**
 * View manager for the native note editor: forwards the component's props and commands to
 * [CarryNoteEditorView] through the generated [CarryNoteEditorManagerDelegate].
 */
@ReactModule(name = CarryNoteEditorManager.NAME)
class CarryNoteEditorManager :
    SimpleViewManager<CarryNoteEditorView>(),
    CarryNoteEditorManagerInterface<CarryNoteEditorView> {
  /**
   * Built once per manager and returned by getDelegate. It reads props and command arguments and
   * calls this manager's interface methods, so every override below is reached through it.
   */
  private val delegate: ViewManagerDelegate<CarryNoteEditorView> =
      CarryNoteEditorManagerDelegate<CarryNoteEditorView, CarryNoteEditorManager>(this)

  override fun getDelegate(): ViewManagerDelegate<CarryNoteEditorView> = delegate

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): CarryNoteEditorView =
      CarryNoteEditorView(context)

  // Props of one update are applied together once the transaction ends.
  override fun onAfterUpdateTransaction(view: CarryNoteEditorView) {
    // The base class does its own transaction work first, so commit runs after every prop setter
    // of this update has already reached the view.
    super.onAfterUpdateTransaction(view)
    view.commit()
  }

  override fun onDropViewInstance(view: CarryNoteEditorView) {
    // The view's own resources are released before the base class finishes dropping the instance.
    view.release()
    super.onDropViewInstance(view)
  }

  /**
   * The direct event names the view may emit come from CarryNoteEditorEvent, so a new event has to
   * be registered there to reach JavaScript.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
      CarryNoteEditorEvent.REGISTRATIONS

  /**
   * The three JSON props reach the view as raw strings that have not been parsed, and they may be
   * null when the prop is unset.
   */
  @ReactProp(name = "blocksJson")
  override fun setBlocksJson(view: CarryNoteEditorView, value: String?) {
    view.setBlocksJson(value)
  }

  @ReactProp(name = "attachmentUrisJson")
  override fun setAttachmentUrisJson(view: CarryNoteEditorView, value: String?) {
    view.setAttachmentUrisJson(value)
  }

  @ReactProp(name = "attachmentMetaJson")
  override fun setAttachmentMetaJson(view: CarryNoteEditorView, value: String?) {
    view.setAttachmentMetaJson(value)
  }

  @ReactProp(name = "placeholder")
  override fun setPlaceholder(view: CarryNoteEditorView, value: String?) {
    view.setPlaceholderText(value)
  }

  @ReactProp(name = "autoFocus")
  override fun setAutoFocus(view: CarryNoteEditorView, value: Boolean) {
    view.setBodyAutoFocus(value)
  }

  @ReactProp(name = "editable")
  override fun setEditable(view: CarryNoteEditorView, value: Boolean) {
    view.setBodyEditable(value)
  }

  /**
   * Colours are passed through as nullable strings, and the view's ink setters read them.
   */
  @ReactProp(name = "textColor")
  override fun setTextColor(view: CarryNoteEditorView, value: String?) {
    view.setTextInk(value)
  }

  @ReactProp(name = "placeholderColor")
  override fun setPlaceholderColor(view: CarryNoteEditorView, value: String?) {
    view.setPlaceholderInk(value)
  }

  @ReactProp(name = "accentColor")
  override fun setAccentColor(view: CarryNoteEditorView, value: String?) {
    view.setAccentInk(value)
  }

  @ReactProp(name = "highlightColor")
  override fun setHighlightColor(view: CarryNoteEditorView, value: String?) {
    view.setHighlightInk(value)
  }

  @ReactProp(name = "fontSize")
  override fun setFontSize(view: CarryNoteEditorView, value: Double) {
    view.setBodyFontSize(value)
  }

  override fun focus(view: CarryNoteEditorView) {
    view.focusBody()
  }

  override fun focusAtEnd(view: CarryNoteEditorView) {
    view.focusAtEnd()
  }

  override fun blur(view: CarryNoteEditorView) {
    view.blurBody()
  }

  override fun toggleMark(view: CarryNoteEditorView, mark: String) {
    view.toggleMark(mark)
  }

  override fun toggleCodeBlock(view: CarryNoteEditorView) {
    view.toggleCodeBlock()
  }

  override fun setLink(view: CarryNoteEditorView, href: String) {
    view.setLink(href)
  }

  override fun insertImage(view: CarryNoteEditorView, attachmentId: String) {
    view.insertImage(attachmentId)
  }

  /**
   * File-chip metadata reaches the view exactly as the command supplied it; fileSize is an Int, as
   * the generated interface declares.
   */
  override fun insertFileChip(
      view: CarryNoteEditorView,
      attachmentId: String,
      fileName: String,
      fileSize: Int,
      fileMime: String,
  ) {
    view.insertFileChip(attachmentId, fileName, fileSize, fileMime)
  }

  override fun recoverSuppressedPaste(view: CarryNoteEditorView) {
    view.recoverSuppressedPaste()
  }

  override fun removeAttachmentBlock(view: CarryNoteEditorView, attachmentId: String) {
    view.removeAttachmentBlock(attachmentId)
  }

  companion object {
    const val NAME = "CarryNoteEditor"
  }
}
