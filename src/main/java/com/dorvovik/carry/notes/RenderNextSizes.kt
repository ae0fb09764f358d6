/*
 * Gives callers a (String) -> IntArray? function that is backed by the process-wide image size
 * cache.
 */
package com.dorvovik.carry.notes

/** Looks up an attachment's displayed size through [CarryNoteImages.sizeOf]. */
internal class RenderNextSizes(private val receiver: CarryNoteImages) : (String) -> IntArray? {
  override fun invoke(uri: String): IntArray? = receiver.sizeOf(uri)
}
