package com.dorvovik.carry.notes

import android.graphics.Color
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment

/** A note's text as the editor builds it from blocks, for tests of the rules and the mapper. */
internal fun noteText(blocks: String) = CarryNoteBlockMapper.spannableFrom(
  JSONArray(blocks), CarryNoteLook(RuntimeEnvironment.getApplication(), 17f, 1f, Color.BLACK, Color.BLUE),
  null, null, 300f, { null },
)

/** One block's JSON, as the mapper writes it. */
internal fun block(type: String, text: String? = null, tail: String = "") =
  """{"type":"$type"$tail""" + (if (text == null) "}" else ""","content":[${if (text.isEmpty()) "" else """{"type":"text","text":"$text"}"""}]}""")

internal fun item(kind: String, id: String, text: String, checked: Boolean? = null) =
  block("paragraph", text, ""","lists":[{"kind":"$kind","id":"$id"}],"marker":true""" + (checked?.let { ""","checked":$it""" } ?: ""))
