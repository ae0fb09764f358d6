/*
 * Immutable note record in which only id and pinned are required; dates and sort keys stay
 * nullable strings.
 */
package com.dorvovik.carry

data class CarryNote(
  val id: String,
  val title: String?,
  val body: String?,
  val dateString: String?,
  val listId: String?,
  val sortKey: String?,
  val sortKeyUpdatedAt: String?,
  val pinned: Boolean,
  val pinnedUpdatedAt: String?,
  val createdDate: String?,
  val updatedDate: String?
)
