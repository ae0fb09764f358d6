/*
 * Turns '#'-prefixed hex strings into ARGB ints and remembers each outcome by the exact input
 * string, so repeated calls skip parsing. Failures are kept in a separate set.
 */
package com.dorvovik.carry.daylist

/**
 * Parsed-hex cache — `#RRGGBB`, `#RGB`, or `#RRGGBBAA`. Unparseable input yields null and
 * is remembered so it isn't parsed again.
 */
internal object CarryDayRowColor {
    private val cache = HashMap<String, Int>()
    private val unparseable = HashSet<String>()

    /** "#RRGGBB", expanded "#RGB", or "#RRGGBBAA", any of them parsed. */
    fun parse(hex: String?): Int? {
        if (hex == null || !hex.startsWith("#")) return null
        cache[hex]?.let { return it }
        if (hex in unparseable) return null
        // Three digits are doubled, so "#abc" reads as "aabbcc".
        val s = hex.substring(1).let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
        // Lengths other than 6 or 8 fail before any parsing.
        val long = if (s.length != 6 && s.length != 8) null else s.toLongOrNull(16)
        if (long == null) {
            unparseable.add(hex)
            return null
        }
        // For example, "#11223380" yields 0x80112233, with the last byte moved to the top, and
        // "#112233" yields 0xff112233.
        val eight = s.length == 8
        // "#RRGGBBAA" carries its alpha in the last byte; the shorter forms are opaque.
        val argb = ((if (eight) (long and 0xffL).toInt() else 0xff) shl 24) or
            (((if (eight) long shr 8 else long).toInt()) and 0xffffff)
        cache[hex] = argb
        return argb
    }
}
