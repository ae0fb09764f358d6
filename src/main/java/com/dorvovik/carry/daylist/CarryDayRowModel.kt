/*
 * Turns one row's JSON object into fixed fields, reading each optional key through lenient helpers
 * so a missing or mistyped value falls back to a default instead of throwing. The companion builds
 * rows from an object or a string, and parseModel builds a whole list snapshot from them, dropping
 * any row without a string id. ticked pairs a row with at most one sibling that has the opposite
 * completed flag. Both wrap the same JSONObject and id, so every other field reads alike.
 */
package com.dorvovik.carry.daylist

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One Day-view row, thawed from its JSON blob. The widget's element shape
 * plus the flags Today's wilder surfaces need — date chip, avatars, the
 * planned overlay, the day line's trailing meter.
 * `ticked()` hands back — and memoizes — a twin sharing identity with the
 * completed flag flipped.
 *
 * Identity is (id, rev).
 */
class CarryDayRowModel private constructor(
    private val item: JSONObject,
    val id: String,
    tickedAs: Boolean?,
) {
    enum class Kind(val wire: String) {
        TASK("task"), NOTE("note"), BOOKMARK("bookmark"), TOGGLE("toggle")
    }

    /**
     * A missing or unknown "k" value falls back to TASK.
     */
    val kind: Kind = Kind.values().firstOrNull { it.wire == item.str("k") } ?: Kind.TASK
    val rev: Int = item.int_("r")
    val text: String = item.str("t") ?: ""
    val isPlaceholder: Boolean = item.flag("h")
    /** Flattened [s0,e0,s1,e1,…] link ranges. */
    val links: IntArray = linkRanges(item.optJSONArray("ln"))
    /**
     * tickedAs overrides the stored "c" flag; only ticked passes a non-null value, and from always
     * passes null.
     */
    val completed: Boolean = tickedAs ?: item.flag("c")
    val pinned: Boolean = item.flag("p")
    val colorHex: String? = item.str("col")
    val readOnly: Boolean = item.flag("ro")
    val time: String? = item.str("tm")
    val overdue: Boolean = item.flag("od")
    val a11y: String = item.str("a") ?: ""
    val trailingA11y: String? = item.str("ta")
    val trailingDays: Int = item.int_("td")
    /** 0 when absent or NaN. */
    val trailingFill: Float = item.optDouble("tf", 0.0).let { if (it.isNaN()) 0f else it.toFloat() }
    /** Planned-for overlay color, if any. */
    val planned: String? = item.str("pl")
    /**
     * Built only when "ch" is a JSON object; its missing keys take the helpers' defaults.
     */
    val chip: CarryDayRowChip? = item.optJSONObject("ch")?.let {
        CarryDayRowChip(
            it.int_("n"),
            it.str("u"),
            it.str("fl"),
            it.str("fc"),
            it.flag("v"),
            it.str("s"),
        )
    }
    val avatars: List<CarryDayRowAvatar> = item.optJSONArray("av")?.let { arr ->
        (0 until arr.length()).map {
            // An entry that is not an object becomes an avatar with both fields null rather than
            // being dropped, so the list length always matches the array.
            val a = arr.optJSONObject(it) ?: JSONObject()
            CarryDayRowAvatar(a.str("u"), a.str("i"))
        }
    } ?: emptyList()
    val avatarOverflow: Int = item.int_("avo")
    /** Archive-review "new" ink, if any. */
    val newInk: String? = item.str("nw")
    val draggable: Boolean = item.flag("dr")
    val archived: Boolean = item.flag("ar")
    val open: Boolean = item.flag("o")

    /**
     * Compares only id and rev, so a twin from ticked counts as the same row although its
     * completed flag differs.
     */
    fun isSame(other: CarryDayRowModel): Boolean = id == other.id && rev == other.rev

    fun ticked(completed: Boolean): CarryDayRowModel {
        // Asking for the flag the row already has returns the row itself and creates nothing.
        if (completed == this.completed) return this
        // The twin always holds the opposite flag, so it can be returned without checking.
        twin?.let { return it }
        val alt = CarryDayRowModel(item, id, completed)
        // Links both ways, so ticking back from the twin returns this original instead of building
        // a third object.
        alt.twin = this
        twin = alt
        return alt
    }

    /**
     * Set only by ticked, and only on rows whose completed flags differ.
     */
    private var twin: CarryDayRowModel? = null

    companion object {
        fun from(item: JSONObject): CarryDayRowModel? {
            // A row whose "id" is missing or not a string is rejected as null.
            val id = item.str("id") ?: return null
            return CarryDayRowModel(item, id, null)
        }

        /** One row off the wire; null on bad data. */
        fun parseRow(json: String): CarryDayRowModel? = try {
            from(JSONObject(json))
        } catch (e: JSONException) {
            null
        }

        /** Parse a full snapshot; on bad data, an empty model with version 0,
         *  rule -1 and SWAP. An absent `rule` reads as -1. */
        internal fun parseModel(json: String): CarryDayListModel {
            val obj = try {
                JSONObject(json)
            } catch (e: JSONException) {
                return CarryDayListModel(0, 0, -1, CarryDayListTransition.SWAP, null, emptySet(), null, emptyList())
            }
            val version = obj.int_("v")
            val ack = obj.int_("ack")
            val rule = if (obj.has("rule")) obj.int_("rule") else -1
            val transition = CarryDayListTransition.from(obj.str("transition"))
            val enterUid = obj.str("enter")
            // Non-string entries are skipped, and the set collapses duplicates.
            val foldSet = HashSet<String>().apply {
                obj.optJSONArray("fold")?.let { folds ->
                    for (i in 0 until folds.length()) {
                        (folds.opt(i) as? String)?.let { add(it) }
                    }
                }
            }
            // optDouble gives NaN when "reveal" is missing or not numeric, and that maps to null.
            val reveal = obj.optDouble("reveal").let { if (it.isNaN()) null else it.toFloat() }
            val arr = obj.optJSONArray("rows")
            val rows = ArrayList<CarryDayRowModel>(arr?.length() ?: 0)
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Non-object entries and rows without an id are skipped, so rows can be
                    // shorter than the array.
                    val o = arr.optJSONObject(i) ?: continue
                    from(o)?.let(rows::add)
                }
            }
            return CarryDayListModel(version, ack, rule, transition, enterUid, foldSet, reveal, rows)
        }
    }
}

/*
 * Lenient readers for org.json objects: each returns a default (null, 0, false or empty) instead
 * of throwing when a key is missing or has the wrong type.
 */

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
