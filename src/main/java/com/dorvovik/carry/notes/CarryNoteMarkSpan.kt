package com.dorvovik.carry.notes

/** Inline-mark span carrying the mark name. */
internal class CarryNoteMarkSpan(val mark: String)
