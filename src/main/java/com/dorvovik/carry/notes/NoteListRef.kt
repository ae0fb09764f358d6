/*
 * Names one list a line belongs to, by kind and id.
 */
package com.dorvovik.carry.notes

internal data class NoteListRef(val kind: String, val id: String)
