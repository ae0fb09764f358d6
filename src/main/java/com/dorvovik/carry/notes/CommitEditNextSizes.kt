/*
 * Wraps CarryNoteImages.sizeOf as a function value for size lookups.
 */
package com.dorvovik.carry.notes

internal class CommitEditNextSizes(private val receiver: CarryNoteImages) : (String) -> IntArray? {
  override fun invoke(uri: String): IntArray? = receiver.sizeOf(uri)
}
