package com.dorvovik.carry.notes

import org.json.JSONArray

/**
 * One reported edit: the whole block list and the caret position.
 */
internal class CarryNoteEdit(
    val blocks: JSONArray,
    val caretLine: Int,
    val caretOffset: Int,
) {
    /**
     * The shortcut typed in this edit, or null.
     */
    var shortcutTyped: String? = null
}
