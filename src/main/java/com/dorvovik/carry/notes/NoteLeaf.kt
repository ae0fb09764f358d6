package com.dorvovik.carry.notes

/** A leaf of a note: its type, an optional level and an optional id. */
internal data class NoteLeaf(
    val type: String,
    val level: Int? = null,
    val id: String? = null,
)
