/*
 * Maps wire tokens to transitions, falling back to UPDATE. Only ARRIVAL and SYNC report that
 * scroll is held.
 */
package com.dorvovik.carry.daylist

/**
 * The transitions a patch reaches the screen as, named by their wire token.
 */
internal enum class CarryDayListTransition(val wire: String) {
    SWAP("swap"),

    ARRIVAL("arrival"),

    SYNC("sync"),

    COLLAPSE("collapse"),

    EXPAND("expand"),

    /** Ordinary patch; also the fallback for an unknown token. */
    UPDATE("update"),
    ;

    /** Whether scroll must be held during the passage. */
    val holdsScroll: Boolean get() = this == ARRIVAL || this == SYNC

    companion object {
        /**
         * A null or unrecognised token matches no entry's wire, so it yields UPDATE.
         */
        fun from(wire: String?): CarryDayListTransition =
            values().firstOrNull { it.wire == wire } ?: UPDATE
    }
}
