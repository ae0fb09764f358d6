package com.dorvovik.carry.notes

/** Marks a whole line with its line tag. */
internal data class CarryNoteLineSpan(val tag: NoteLineTag)
