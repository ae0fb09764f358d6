package com.dorvovik.carry.notes

/** An attachment block's typed fields. */
class NoteAttachment(val type: String, val fields: Map<String, Any?>) {
    /** The attachment id, if the fields hold one. */
    val attachmentId: String? get() = fields["attachmentId"] as? String

    /** A fileChip block whose MIME type is a video type. */
    val isVideoChip: Boolean get()
            = type == "fileChip" && (fields["fileMime"] as? String)?.lowercase()?.startsWith("video/") == true

    /** An image block or a video chip. */
    fun isMediaTile(): Boolean = type == "image" || isVideoChip
}
