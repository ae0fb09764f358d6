package com.dorvovik.carry.notes

/** A line: its text, line-level tag and inline runs. */
internal data class NoteLine(val text: String, val tag: NoteLineTag, val runs: List<NoteRun>)
