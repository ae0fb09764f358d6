package com.dorvovik.carry.notes

/** Marks the end of a line carrying the given line tag. */
internal data class CarryNoteLineEndSpan(val tag: NoteLineTag)
