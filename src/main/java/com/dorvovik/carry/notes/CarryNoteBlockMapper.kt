/*
 * Maps a note's blocks to styled text and back. A block is one JSON object: its leaf "type"
 * (paragraph, heading with "level", codeBlock with "id", none, image, fileChip), the optional
 * "quote" id, "lists" (kind and id, outermost first), "marker" and "checked", and its "content"
 * runs ({"type": "text", "text", "marks"} or {"type": "br", "marks"} for a soft break). An image or
 * file chip carries its attachment fields beside "type". In the text each line holds its list
 * marker (covered by a CarryNoteMarkerSpan), its runs, a CarryNoteLineSpan with its tag and, when a
 * newline follows, a CarryNoteLineEndSpan with the same tag on that newline. A last line whose
 * tag needs its own terminator gets a trailing newline, after which the mapper's own empty line
 * stands for no block. restyle puts the look on top: type, indent and spacing spans.
 */
package com.dorvovik.carry.notes

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal object CarryNoteBlockMapper {
  /** One attachment character and its span. */
  class Tile(val index: Int, val span: CarryNoteAttachmentSpan)

  /** A document as lines. */
  class Lines(val lines: List<NoteLine>)

  /** The simple marks, in the order they are written out. */
  val SIMPLE_MARK_ORDER: List<String> = listOf("bold", "italic", "underline", "strike", "code", "highlight")

  private const val OBJECT = '\uFFFC'
  private val PARAGRAPH = NoteLineTag(NoteLeaf("paragraph"))
  private val TAG_KEYS = setOf("type", "quote", "lists")

  // ── JSON ⇄ lines ────────────────────────────────────────────────────────

  fun attachmentOf(block: JSONObject): NoteAttachment {
    val fields = LinkedHashMap<String, Any?>()
    for (key in block.keys()) if (key !in TAG_KEYS) fields[key] = block.opt(key)
    return NoteAttachment(block.optString("type"), fields)
  }

  private fun marksOf(json: JSONArray?): List<NoteMark> {
    if (json == null) return emptyList()
    return (0 until json.length()).mapNotNull { i ->
      when (val mark = json.opt(i)) {
        is String -> NoteMark.Simple(mark)
        is JSONObject -> mark.opt("href")?.let { NoteMark.Link(it) }
        else -> null
      }
    }
  }

  private fun marksJson(marks: List<NoteMark>): JSONArray = JSONArray().apply {
    marks.forEach { put(if (it is NoteMark.Link) JSONObject().put("href", it.href) else (it as NoteMark.Simple).name) }
  }

  /** The blocks as lines: a soft break or a code block's newline starts a new line of its block. */
  fun linesOf(blocks: JSONArray): Lines {
    val out = ArrayList<NoteLine>()
    for (b in 0 until blocks.length()) {
      val block = blocks.optJSONObject(b) ?: continue
      val type = block.optString("type", "paragraph")
      val lists = block.optJSONArray("lists")?.let { json ->
        (0 until json.length()).map { json.getJSONObject(it).let { l -> NoteListRef(l.getString("kind"), l.getString("id")) } }
      } ?: emptyList()
      val tag = NoteLineTag(
        NoteLeaf(type, if (block.has("level")) block.getInt("level") else null, block.optString("id").takeIf { block.has("id") }),
        block.optString("quote").takeIf { block.has("quote") },
        lists,
        block.optBoolean("marker"),
        if (block.has("checked")) block.getBoolean("checked") else null,
      )
      if (type == "image" || type == "fileChip") {
        out += NoteLine(OBJECT.toString(), tag, listOf(NoteRun.Attachment(attachmentOf(block))))
        continue
      }
      // Lines of one block: runs gathered until a break.
      var runs = ArrayList<NoteRun>()
      var first = true
      fun close(br: List<NoteMark>?) {
        val lineTag = if (first) tag.copy(br = br) else tag.copy(marker = false, checked = null, br = br)
        out += NoteLine(runs.joinToString("") { it.text }, lineTag, runs)
        runs = ArrayList()
        first = false
      }
      val content = block.optJSONArray("content") ?: JSONArray()
      for (r in 0 until content.length()) {
        val run = content.optJSONObject(r) ?: continue
        val marks = marksOf(run.optJSONArray("marks"))
        if (run.optString("type") == "br") {
          close(marks)
          continue
        }
        val pieces = run.optString("text").split('\n')
        pieces.forEachIndexed { i, piece ->
          if (i > 0) close(null)
          if (piece.isNotEmpty()) runs += NoteRun.Text(piece, marks)
        }
      }
      close(null)
    }
    return Lines(out)
  }

  /** Lines back to blocks: soft-broken lines and a code block's lines join their block again. */
  fun docOf(lines: List<NoteLine>): JSONArray {
    val out = JSONArray()
    var i = 0
    while (i < lines.size) {
      val line = lines[i]
      val tag = line.tag
      if (line.runs.any { it is NoteRun.Attachment }) {
        // An attachment is a block of its own; text beside it stays a paragraph of the line.
        val textTag = if (tag.leaf.type == "image" || tag.leaf.type == "fileChip") tag.copy(leaf = PARAGRAPH.leaf) else tag
        var text = ArrayList<NoteRun>()
        fun flush() {
          if (text.isNotEmpty()) out.put(blockOf(textTag, listOf(line.copy(runs = text))))
          text = ArrayList()
        }
        for (run in line.runs) {
          if (run is NoteRun.Text) text += run
          if (run !is NoteRun.Attachment) continue
          flush()
          val block = JSONObject().put("type", run.attachment.type)
          run.attachment.fields.forEach { (key, value) -> block.put(key, value) }
          out.put(tagJson(block, tag.copy(marker = false, checked = null), withLeaf = false))
        }
        flush()
        i += 1
        continue
      }
      val code = tag.leaf.type == "codeBlock"
      var j = i
      while (j + 1 < lines.size) {
        val next = lines[j + 1]
        val joins = !next.tag.marker && next.tag.leaf == tag.leaf && next.tag.quote == tag.quote &&
          next.tag.lists == tag.lists && next.runs.none { it is NoteRun.Attachment } &&
          (if (code) lines[j].tag.br == null else lines[j].tag.br != null)
        if (!joins) break
        j += 1
      }
      out.put(blockOf(tag, lines.subList(i, j + 1)))
      i = j + 1
    }
    return out
  }

  /** One block from its lines: runs of equal marks, code lines joined by newlines, others by breaks. */
  private fun blockOf(tag: NoteLineTag, lines: List<NoteLine>): JSONObject {
    val content = JSONArray()
    var text = StringBuilder()
    var marks: List<NoteMark> = emptyList()
    fun flush() {
      if (text.isNotEmpty()) {
        content.put(JSONObject().put("type", "text").put("text", text.toString()).apply {
          if (marks.isNotEmpty()) put("marks", marksJson(marks))
        })
      }
      text = StringBuilder()
    }
    lines.forEachIndexed { k, line ->
      val br = if (k > 0) lines[k - 1].tag.br else null
      if (k > 0 && br == null) text.append('\n')
      if (br != null) {
        flush()
        content.put(JSONObject().put("type", "br").apply { if (br.isNotEmpty()) put("marks", marksJson(br)) })
      }
      for (run in line.runs) {
        if (run !is NoteRun.Text) continue
        if (run.marks != marks) {
          flush()
          marks = run.marks
        }
        text.append(run.text)
      }
    }
    flush()
    return tagJson(JSONObject(), tag, withLeaf = true).put("content", content)
  }

  private fun tagJson(block: JSONObject, tag: NoteLineTag, withLeaf: Boolean): JSONObject {
    if (withLeaf) {
      block.put("type", tag.leaf.type)
      tag.leaf.level?.let { block.put("level", it) }
      tag.leaf.id?.let { block.put("id", it) }
    }
    tag.quote?.let { block.put("quote", it) }
    if (tag.lists.isNotEmpty()) {
      block.put("lists", JSONArray().apply { tag.lists.forEach { put(JSONObject().put("kind", it.kind).put("id", it.id)) } })
    }
    if (tag.marker) block.put("marker", true)
    tag.checked?.let { block.put("checked", it) }
    return block
  }

  // ── lines ⇄ text ────────────────────────────────────────────────────────

  /** The note's text: markers, runs and tags, styled unless [restyle] is false. */
  fun spannableFrom(
    blocks: Any,
    look: CarryNoteLook,
    uris: JSONObject?,
    meta: JSONObject?,
    columnPx: Float,
    sizes: (String) -> IntArray?,
    restyle: Boolean = true,
  ): SpannableStringBuilder {
    val lines = linesOf(blocks as? JSONArray ?: JSONArray()).lines
    val out = SpannableStringBuilder()
    // Spans go on once the text is whole, so no later append stretches an inclusive edge.
    val spans = ArrayList<Triple<Any, IntArray, Int>>()
    val numbers = HashMap<String, Int>()
    lines.forEachIndexed { index, line ->
      val start = out.length
      var tag = line.tag
      val last = index == lines.size - 1
      if (last && needsOwnTerminator(tag)) tag = tag.copy(trailing = true)
      if (tag.marker && tag.lists.isNotEmpty()) {
        val list = tag.lists.last()
        out.append(when (list.kind) {
          "orderedList" -> "${numbers.merge(list.id, 1, Int::plus)}. "
          "checkList" -> if (tag.checked == true) "\u2611 " else "\u2610 "
          else -> "\u2022 "
        })
        spans += Triple(CarryNoteMarkerSpan(), intArrayOf(start, out.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      for (run in line.runs) {
        val at = intArrayOf(out.length, out.length + run.text.length)
        out.append(run.text)
        when (run) {
          is NoteRun.Text -> run.marks.forEach { mark ->
            if (mark is NoteMark.Link) spans += Triple(CarryNoteLinkSpan(mark.href), at, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            else spans += Triple(CarryNoteMarkSpan((mark as NoteMark.Simple).name), at, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
          }
          is NoteRun.Attachment -> spans += Triple(
            attachmentSpanFor(run.attachment, tag, look, uris, meta, columnPx, sizes), at, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
          )
          is NoteRun.Marker -> Unit
        }
      }
      spans += Triple(CarryNoteLineSpan(tag), intArrayOf(start, out.length), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
      if (!last || tag.trailing) {
        spans += Triple(CarryNoteLineEndSpan(tag), intArrayOf(out.length, out.length + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        out.append('\n')
      }
    }
    spans.forEach { (span, range, flags) -> out.setSpan(span, range[0], range[1], flags) }
    if (restyle) restyle(out, 0, out.length, look)
    return out
  }

  /** A last line other than a plain paragraph ends in a terminator, so plain text can follow it. */
  private fun needsOwnTerminator(tag: NoteLineTag): Boolean =
    tag.leaf.type != "paragraph" || tag.quote != null || tag.lists.isNotEmpty()

  /** The lines of the text, without the mapper's own line. */
  fun linesOfText(text: Spanned): List<NoteLine> {
    val s = text.toString()
    val out = ArrayList<NoteLine>()
    var start = 0
    while (start <= s.length) {
      val line = lineAt(s, start)
      if (!isMappersOwnLine(text, line[0], line[1])) {
        val runs = ArrayList<NoteRun>()
        val marker = markerLengthOfLine(text, line[0], line[1])
        if (marker > 0) runs += NoteRun.Marker(s.substring(line[0], line[0] + marker))
        var i = line[0] + marker
        while (i < line[1]) {
          val tile = if (s[i] == OBJECT) spansNear(text, i, i + 1, CarryNoteAttachmentSpan::class.java)
            .firstOrNull { text.getSpanStart(it) == i } else null
          if (tile != null) {
            runs += NoteRun.Attachment(tile.attachment)
            i += 1
            continue
          }
          val marks = marksAt(text, i)
          var j = i + 1
          while (j < line[1] && s[j] != OBJECT && marksAt(text, j) == marks) j += 1
          runs += NoteRun.Text(s.substring(i, j), marks)
          i = j
        }
        out += NoteLine(s.substring(line[0], line[1]), lineTagForLine(text, line[0], line[1]), runs)
      }
      start = line[1] + 1
    }
    return out
  }

  fun blocksFrom(text: Spanned): JSONArray = docOf(linesOfText(text))

  // ── lines and tags ──────────────────────────────────────────────────────

  /** The line holding [index]: its start and the index of its newline (or the text's end). */
  fun lineAt(s: String, index: Int): IntArray {
    val at = index.coerceIn(0, s.length)
    val start = if (at == 0) 0 else s.lastIndexOf('\n', at - 1) + 1
    val end = s.indexOf('\n', at).let { if (it < 0) s.length else it }
    return intArrayOf(start, end)
  }

  /** The tag on the line's newline, else the latest line span reaching its start, else a paragraph. */
  fun lineTagForLine(text: Spanned, start: Int, end: Int): NoteLineTag {
    if (end < text.length) {
      text.getSpans(end, end + 1, CarryNoteLineEndSpan::class.java)
        .firstOrNull { text.getSpanStart(it) == end }?.let { return it.tag }
    }
    return text.getSpans(start, end, CarryNoteLineSpan::class.java)
      .filter { text.getSpanStart(it) <= start && text.getSpanEnd(it) >= start }
      .maxByOrNull { text.getSpanStart(it) }?.tag ?: PARAGRAPH
  }

  /** Gives the line [tag]: its line span, and its newline's end span when one follows. */
  fun setLineTag(text: Spannable, start: Int, end: Int, tag: NoteLineTag) {
    for (span in text.getSpans(start, end, CarryNoteLineSpan::class.java)) {
      val from = text.getSpanStart(span)
      val to = text.getSpanEnd(span)
      if (to < start || from > end) continue
      text.removeSpan(span)
      // A span reaching in from a line above keeps its part above.
      if (from < start) text.setSpan(span, from, maxOf(from, start - 1), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    }
    text.setSpan(CarryNoteLineSpan(tag), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    if (end < text.length && text[end] == '\n') {
      text.getSpans(end, end + 1, CarryNoteLineEndSpan::class.java).forEach { text.removeSpan(it) }
      text.setSpan(CarryNoteLineEndSpan(tag), end, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
  }

  /** The empty line after a trailing terminator (or of an empty text) that stands for no block. */
  fun isMappersOwnLine(text: Spanned, start: Int, end: Int): Boolean {
    if (start != end || end != text.length) return false
    if (text.getSpans(start, end, CarryNoteLineSpan::class.java).any { text.getSpanStart(it) == start }) return false
    return start == 0 || text.getSpans(start - 1, start, CarryNoteLineEndSpan::class.java).any { it.tag.trailing }
  }

  /** The upper line's block with the lower line's ending. */
  fun joinedTag(upper: NoteLineTag, lower: NoteLineTag): NoteLineTag =
    upper.copy(br = lower.br, trailing = lower.trailing)

  fun markerLengthOfLine(text: Spanned, start: Int, end: Int): Int =
    text.getSpans(start, end, CarryNoteMarkerSpan::class.java)
      .filter { text.getSpanStart(it) == start }
      .maxOfOrNull { minOf(text.getSpanEnd(it), end) - start } ?: 0

  // ── code blocks ─────────────────────────────────────────────────────────

  /** The code block id of the line, or null when it is not code. */
  fun codeBlockOfLine(text: Spanned, start: Int, end: Int): Any? =
    lineTagForLine(text, start, end).leaf.takeIf { it.type == "codeBlock" }?.let { it.id ?: "" }

  fun isCodeLine(text: Spanned, start: Int, end: Int): Boolean = codeBlockOfLine(text, start, end) != null

  /** Each code block's first line start and last line end. */
  fun codeBlockRanges(text: Spanned): List<IntArray> {
    val s = text.toString()
    val out = ArrayList<IntArray>()
    var block: Any? = null
    var start = 0
    while (start <= s.length) {
      val line = lineAt(s, start)
      val id = codeBlockOfLine(text, line[0], line[1])
      if (id != null && id == block) out.last()[1] = line[1]
      else if (id != null) out += intArrayOf(line[0], line[1])
      block = id
      start = line[1] + 1
    }
    return out
  }

  /** The line's leading indent in dp: a quote's, plus one step per list level the marker does not stand in. */
  fun indentOfTag(tag: NoteLineTag): Float =
    (if (tag.quote != null) CarryNoteEditorGeometry.QUOTE_INDENT else 0f) +
      CarryNoteEditorGeometry.LIST_INDENT_PER_DEPTH * maxOf(0, tag.lists.size - if (tag.marker) 1 else 0)

  // ── spans and marks ─────────────────────────────────────────────────────

  fun <T> spansNear(text: Spanned, start: Int, end: Int, kind: Class<T>): List<T> =
    text.getSpans(maxOf(0, start), minOf(end, text.length), kind).toList()

  /** The marks on the character at [index], in order, links last. */
  fun marksAt(text: Spanned, index: Int): List<NoteMark> {
    if (index < 0 || index >= text.length) return emptyList()
    val marks = ArrayList<NoteMark>()
    text.getSpans(index, index + 1, Any::class.java).forEach {
      if (text.getSpanStart(it) > index || text.getSpanEnd(it) <= index) return@forEach
      if (it is CarryNoteMarkSpan) marks += NoteMark.Simple(it.mark)
      if (it is CarryNoteLinkSpan) marks += NoteMark.Link(it.href)
    }
    return normalized(marks)
  }

  /** The marks text typed at [caret] takes: the simple marks of the character before it on its line. */
  fun marksForTypingAt(text: Spanned, caret: Int): List<NoteMark> =
    if (caret <= 0 || caret > text.length || text[caret - 1] == '\n') emptyList()
    else marksAt(text, caret - 1).filterIsInstance<NoteMark.Simple>()

  /** Each mark once: simple marks in [SIMPLE_MARK_ORDER] (unknown ones after), then one link. */
  fun normalized(marks: List<NoteMark>): List<NoteMark> {
    val simple = marks.filterIsInstance<NoteMark.Simple>().distinct()
      .sortedBy { SIMPLE_MARK_ORDER.indexOf(it.name).let { i -> if (i < 0) SIMPLE_MARK_ORDER.size else i } }
    return simple + marks.filterIsInstance<NoteMark.Link>().takeLast(1)
  }

  /** The parts of [start, end) that take marks: text outside markers, attachments and code lines. */
  fun markableRanges(text: Spanned, start: Int, end: Int): List<IntArray> {
    val s = text.toString()
    val out = ArrayList<IntArray>()
    var at = start.coerceIn(0, s.length)
    val stop = end.coerceIn(at, s.length)
    while (at < stop) {
      val line = lineAt(s, at)
      if (!isCodeLine(text, line[0], line[1])) {
        var i = maxOf(at, line[0] + markerLengthOfLine(text, line[0], line[1]))
        val to = minOf(stop, line[1])
        while (i < to) {
          var j = i
          while (j < to && s[j] != OBJECT) j += 1
          if (j > i) out += intArrayOf(i, j)
          i = j + 1
        }
      }
      at = line[1] + 1
    }
    return out
  }

  /** Removes [kind] spans matching [same] from [start, end), keeping their parts outside it. */
  private fun <T : Any> cut(text: Spannable, start: Int, end: Int, kind: Class<T>, same: (T) -> Boolean) {
    for (span in text.getSpans(start, end, kind)) {
      if (!same(span)) continue
      val from = text.getSpanStart(span)
      val to = text.getSpanEnd(span)
      if (to <= start || from >= end) continue
      val flags = text.getSpanFlags(span)
      text.removeSpan(span)
      if (from < start) text.setSpan(span, from, start, flags)
      if (to > end) text.setSpan(if (from < start) copyOf(span) else span, end, to, flags)
    }
  }

  private fun copyOf(span: Any): Any = when (span) {
    is CarryNoteMarkSpan -> CarryNoteMarkSpan(span.mark)
    else -> CarryNoteLinkSpan((span as CarryNoteLinkSpan).href)
  }

  /** Sets or clears a simple mark on [start, end). */
  fun setMark(text: Spannable, start: Int, end: Int, mark: String, on: Boolean) {
    if (end <= start) return
    cut(text, start, end, CarryNoteMarkSpan::class.java) { it.mark == mark }
    if (!on) return
    // Joins the mark's neighbours, so a run keeps one span.
    var from = start
    var to = end
    text.getSpans(maxOf(0, start - 1), minOf(text.length, end + 1), CarryNoteMarkSpan::class.java).filter {
      it.mark == mark && text.getSpanEnd(it) >= start && text.getSpanStart(it) <= end
    }.forEach {
      from = minOf(from, text.getSpanStart(it))
      to = maxOf(to, text.getSpanEnd(it))
      text.removeSpan(it)
    }
    text.setSpan(CarryNoteMarkSpan(mark), from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
  }

  /** Links [start, end) to [href]; an empty href removes the link. */
  fun setLink(text: Spannable, start: Int, end: Int, href: String) {
    if (end <= start) return
    cut(text, start, end, CarryNoteLinkSpan::class.java) { true }
    if (href.isNotEmpty()) text.setSpan(CarryNoteLinkSpan(href), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
  }

  // ── attachments ─────────────────────────────────────────────────────────

  fun tilesIn(text: Spanned): List<Tile> =
    text.getSpans(0, text.length, CarryNoteAttachmentSpan::class.java)
      .map { Tile(text.getSpanStart(it), it) }
      .sortedWith(CarryNoteBlockMapperTilesInComparator())

  /**
   * The tile for an attachment: an image fills the column at its own aspect (a placeholder height
   * while unknown), a video chip shows its poster at its aspect within the video bounds, any other
   * file is a chip. [uris] maps attachment ids to uris; [meta] holds per id "width", "height",
   * "poster" and "duration" (seconds).
   */
  fun attachmentSpanFor(
    attachment: NoteAttachment,
    tag: NoteLineTag,
    look: CarryNoteLook,
    uris: JSONObject?,
    meta: JSONObject?,
    columnPx: Float,
    sizes: (String) -> IntArray?,
  ): CarryNoteAttachmentSpan {
    val g = CarryNoteEditorGeometry
    val id = attachment.attachmentId ?: ""
    val uri = uris?.optString(id)?.takeIf { it.isNotEmpty() }
    val info = meta?.optJSONObject(id)
    val room = maxOf(look.px(g.ATTACHMENT_MIN_WIDTH), columnPx - look.px(indentOfTag(tag)) - look.terminatorRoom)
    val known = uri?.let(sizes) ?: info?.let { m ->
      intArrayOf(m.optInt("width"), m.optInt("height")).takeIf { it[0] > 0 && it[1] > 0 }
    }
    fun loading(picture: String?, w: Int, h: Int) = picture != null && CarryNoteImages.bitmapFor(picture, w, h) == null
    if (attachment.type == "image") {
      val width = room.roundToInt()
      val height = if (known == null) look.px(g.PLACEHOLDER_DEFAULT_HEIGHT).roundToInt()
      else (width * minOf(g.PLACEHOLDER_MAX_ASPECT, known[1].toFloat() / known[0])).roundToInt().coerceAtLeast(1)
      return CarryNoteAttachmentSpan(
        attachment, width, height, loading(uri, width, height), withAlpha(look.textColor, g.PLACEHOLDER_FILL_ALPHA),
        look.px(g.IMAGE_PLACEHOLDER_CORNER_RADIUS), uri,
      )
    }
    if (attachment.isVideoChip) {
      val aspect = known?.let { it[0].toFloat() / it[1] }?.coerceIn(g.VIDEO_TILE_MIN_ASPECT, g.VIDEO_TILE_MAX_ASPECT)
        ?: g.VIDEO_TILE_DEFAULT_ASPECT
      var width = minOf(room, look.px(g.VIDEO_TILE_MAX_WIDTH))
      var height = width / aspect
      if (height > look.px(g.VIDEO_TILE_MAX_HEIGHT)) {
        height = look.px(g.VIDEO_TILE_MAX_HEIGHT)
        width = height * aspect
      }
      val poster = info?.optString("poster")?.takeIf { it.isNotEmpty() }
      val seconds = info?.optInt("duration") ?: 0
      val w = width.roundToInt()
      val h = height.roundToInt()
      return CarryNoteAttachmentSpan(
        attachment, w, h, loading(poster, w, h), withAlpha(look.textColor, g.FILE_CHIP_FILL_ALPHA), look.px(10f), poster,
        if (seconds > 0) "%d:%02d".format(seconds / 60, seconds % 60) else null, look.tiles,
      )
    }
    return CarryNoteAttachmentSpan(
      attachment, minOf(room, look.px(g.FILE_CHIP_MAX_WIDTH)).roundToInt(), look.px(g.FILE_CHIP_HEIGHT).roundToInt(), false,
      withAlpha(look.accentColor, g.FILE_CHIP_FILL_ALPHA), look.px(g.FILE_CHIP_CORNER_RADIUS), tiles = look.tiles,
    )
  }

  // ── look ────────────────────────────────────────────────────────────────

  fun withAlpha(color: Int, alpha: Float): Int =
    (color and 0xffffff) or ((Color.alpha(color) * alpha).roundToInt().coerceIn(0, 255) shl 24)

  /** The body's type: regular face, body size, no marks. */
  fun bodyType(look: CarryNoteLook): CarryNoteTypeSpan =
    CarryNoteTypeSpan(look.face(italic = false, bold = false), look.textPx(look.fontSize), TRACKING, look.textColor, false, false, 0)

  private const val TRACKING = -0.0067f

  /**
   * Puts the look on the lines touching [start, end] (and their neighbours, whose code box edges
   * may move): type spans for each run of equal marks, and with [all] the indent and spacing spans.
   */
  fun restyle(text: Spannable, start: Int, end: Int, look: CarryNoteLook, all: Boolean = true) {
    val s = text.toString()
    val first = lineAt(s, start.coerceIn(0, s.length)).let { if (it[0] > 0) lineAt(s, it[0] - 1) else it }
    val lastLine = lineAt(s, end.coerceIn(0, s.length)).let { if (it[1] < s.length) lineAt(s, it[1] + 1) else it }
    val from = first[0]
    val to = minOf(s.length, lastLine[1] + 1)
    val kinds = if (all) listOf(CarryNoteTypeSpan::class.java, CarryNoteIndentSpan::class.java, CarryNoteSpacingSpan::class.java)
    else listOf(CarryNoteTypeSpan::class.java)
    kinds.forEach { kind ->
      text.getSpans(from, to, kind).forEach { if (text.getSpanStart(it) >= from && text.getSpanEnd(it) <= to) text.removeSpan(it) }
    }
    val g = CarryNoteEditorGeometry
    var at = from
    while (at <= lastLine[1]) {
      val line = lineAt(s, at)
      val stop = minOf(s.length, line[1] + 1)
      val tag = lineTagForLine(text, line[0], line[1])
      val code = codeBlockOfLine(text, line[0], line[1])
      val size = look.textPx(look.fontSize) * when {
        tag.leaf.type == "heading" -> g.headingScale(tag.leaf.level ?: 1)
        code != null -> g.CODE_BLOCK_FONT_SCALE
        else -> 1f
      }
      val markerEnd = line[0] + markerLengthOfLine(text, line[0], line[1])
      // A run: the marker, or text of equal marks; the newline takes the line's plain look.
      fun keyAt(k: Int) = (k < markerEnd) to (if (k in markerEnd until line[1]) marksAt(text, k) else emptyList())
      var i = line[0]
      while (i < stop) {
        val key = keyAt(i)
        val marks = key.second
        var j = i + 1
        while (j < stop && keyAt(j) == key) j += 1
        val names = marks.filterIsInstance<NoteMark.Simple>().map { it.name }.toSet()
        val link = marks.any { it is NoteMark.Link }
        val bold = "bold" in names || tag.leaf.type == "heading"
        val face = if (code != null || "code" in names) look.mono("italic" in names, bold) else look.face("italic" in names, bold)
        val ink = when {
          link || (key.first && tag.lists.lastOrNull()?.kind == "checkList") -> look.accentColor
          tag.quote != null -> withAlpha(look.textColor, g.QUOTE_INK_ALPHA)
          else -> look.textColor
        }
        val fill = when {
          "highlight" in names -> look.highlightColor ?: withAlpha(look.accentColor, g.HIGHLIGHT_FILL_ALPHA_DARK)
          "code" in names && code == null -> withAlpha(look.textColor, g.CODE_BOX_FILL_ALPHA)
          else -> 0
        }
        val type = CarryNoteTypeSpan(face, size, TRACKING, ink, "underline" in names || link, "strike" in names, fill)
        text.setSpan(type, i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        i = j
      }
      if (all && stop > line[0]) {
        val indent = indentOfTag(tag) + if (code != null) g.CODE_BLOCK_PADDING_X else 0f
        if (indent > 0f) {
          val margin = look.px(indent).roundToInt()
          val bar = if (tag.quote != null) withAlpha(look.textColor, 0.3f) else 0
          text.setSpan(CarryNoteIndentSpan(margin, margin, bar, look.px(g.QUOTE_BAR_WIDTH)), line[0], stop, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        val edge = look.px(g.CODE_BLOCK_MARGIN + g.CODE_BLOCK_PADDING_Y).roundToInt()
        val before = when {
          tag.leaf.type == "heading" -> look.px(g.HEADING_SPACING_BEFORE).roundToInt()
          code != null && (line[0] == 0 || codeBlockOfLine(text, lineAt(s, line[0] - 1)[0], line[0] - 1) != code) -> edge
          else -> 0
        }
        val after = if (code != null && (line[1] >= s.length ||
            lineAt(s, line[1] + 1).let { codeBlockOfLine(text, it[0], it[1]) != code || isMappersOwnLine(text, it[0], it[1]) })) edge else 0
        if (before > 0 || after > 0) text.setSpan(CarryNoteSpacingSpan(before, after), line[0], stop, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
      }
      at = line[1] + 1
    }
  }
}
