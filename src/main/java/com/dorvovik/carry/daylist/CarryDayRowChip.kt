package com.dorvovik.carry.daylist

/**
 * The trailing chip: an item count, an attached-media swatch, or a retry button on a
 * failed upload.
 */
class CarryDayRowChip(
    /** The item count. */
    val count: Int,
    /** The loaded thumbnail URI of an attached image, or null. */
    val thumb: String?,
    /** The badge label painted over the media, or null. */
    val fileLabel: String?,
    /** The swatch colour, drawn behind any thumbnail / badge. */
    val fileColor: String?,
    /** Whether to paint a play disc over the media. */
    val video: Boolean,
    /** "failed" while an attachment couldn't upload, else null. */
    val state: String?,
)
