package com.dorvovik.carry.notes

/** The line-level properties of a line. */
internal data class NoteLineTag(
    val leaf: NoteLeaf,
    val quote: String? = null,
    val lists: List<NoteListRef> = emptyList(),
    val marker: Boolean = false,
    val checked: Boolean? = null,
    val br: List<NoteMark>? = null,
    val trailing: Boolean = false,
) {
    /** The inheritable properties only — for a fresh typing span. */
    fun typing(): NoteLineTag = NoteLineTag(leaf, quote, lists)
}
