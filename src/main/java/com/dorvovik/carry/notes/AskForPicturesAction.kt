/*
 * Adapts the view's pictureLanded method into a plain no-argument callback.
 */
package com.dorvovik.carry.notes

/** Tells the view that a requested picture has finished decoding. */
internal class AskForPicturesAction(private val receiver: CarryNoteEditorView) : () -> Unit {
  override fun invoke() = receiver.pictureLanded()
}
