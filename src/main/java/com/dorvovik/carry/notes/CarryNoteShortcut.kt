package com.dorvovik.carry.notes

/**
 * One shortcut: the [typed] literal, the [text] it turns into, and the [caret] position to leave
 * after inserting it.
 */
internal class CarryNoteShortcut(val typed: String, val text: String, val caret: Int)
