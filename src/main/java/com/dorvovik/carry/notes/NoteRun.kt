/*
 * Every run kind exposes its text, so a line's runs read uniformly.
 */
package com.dorvovik.carry.notes

/** The runs of a line: text, the marker, attachments. */
internal sealed interface NoteRun {
    val text: String

    data class Text(override val text: String, val marks: List<NoteMark>) : NoteRun

    /** A marker run. */
    data class Marker(override val text: String) : NoteRun

    class Attachment(val attachment: NoteAttachment) : NoteRun {
        /**
         * The fixed U+FFFC object replacement character, so each attachment takes one character.
         */
        override val text: String get() = "\uFFFC"
    }
}
