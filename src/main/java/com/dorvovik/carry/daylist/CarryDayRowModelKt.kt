/*
 * Lenient readers for org.json objects: each returns a default (null, 0, false or empty) instead
 * of throwing when a key is missing or has the wrong type.
 */
@file:JvmName("CarryDayRowModelKt")

package com.dorvovik.carry.daylist

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.str(key: String): String? = opt(key) as? String

/**
 * Decimals are cut by toInt, so 2.9 reads as 2; a string such as "5" reads as 0.
 */
internal fun JSONObject.int_(key: String): Int = (opt(key) as? Number)?.toInt() ?: 0

internal fun JSONObject.flag(key: String): Boolean = when (val v = opt(key)) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    else -> false
}

internal fun linkRanges(arr: JSONArray?): IntArray {
    if (arr == null) return IntArray(0)
    val out = ArrayList<Int>(arr.length() * 2)
    for (i in 0 until arr.length()) {
        val pair = arr.optJSONArray(i) ?: continue
        if (pair.length() != 2) continue
        val s = (pair.opt(0) as? Number)?.toInt() ?: continue
        val e = (pair.opt(1) as? Number)?.toInt() ?: continue
        // Example: [[3,7],[5,2],[-1,4]] gives [3,7], because the reversed and negative pairs are
        // dropped.
        if (e > s && s >= 0) {
            out.add(s)
            out.add(e)
        }
    }
    return out.toIntArray()
}
