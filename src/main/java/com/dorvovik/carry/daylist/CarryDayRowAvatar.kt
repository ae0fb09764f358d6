package com.dorvovik.carry.daylist

/**
 * The assignee avatar on a day-list row: a photo when there is one, else the initial disc.
 */
class CarryDayRowAvatar(
    /** A photo URI, or null when there is none. */
    val uri: String?,
    /** The one-character initial, or null for a photo. */
    val initial: String?,
)
