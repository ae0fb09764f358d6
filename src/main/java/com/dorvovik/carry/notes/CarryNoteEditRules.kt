/*
 * Turns single keyboard edits (Return, Backspace, a typed space, a one-character deletion) and
 * note commands (attachment insert or remove, code toggle, check toggle) into the note's resulting
 * blocks. Lines are handled as two-element arrays of start and end, where end is the index of the
 * line's newline or the text length. Text rules copy the Spanned into a SpannableStringBuilder,
 * rewrite line tags and marker or attachment spans there, and map the copy back through
 * CarryNoteBlockMapper.blocksFrom. Attachment edits instead rebuild a NoteLine list and pass it to
 * docOf. editReplacing tries the rules in a fixed order, and the first non-null result wins.
 */
package com.dorvovik.carry.notes

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import java.util.UUID
import org.json.JSONObject

/**
 * Keyboard edit rules for notes: Return and Backspace in blocks, list and code
 * shortcuts, and attachment edits. Each returns the resulting blocks as a
 * CarryNoteEdit, or null when it does not apply.
 */
internal object CarryNoteEditRules {
    /**
     * Shared leaf for every line that falls back to plain text: lifted list lines, lines leaving
     * code, and headings turned into paragraphs.
     */
    private val PARAGRAPH = NoteLeaf("paragraph")

    /**
     * Returns the start and end of the line holding index. Every rule here uses this array shape,
     * and the next line always starts at end + 1.
     */
    private fun lineAt(s: String, index: Int): IntArray = CarryNoteBlockMapper.lineAt(s, index)

    /**
     * Zero-based line number of index, found by counting newlines before it, with index capped at
     * the text length. For "ab\ncd", index 4 gives 1 and index 2 gives 0.
     */
    private fun lineIndexAt(s: String, index: Int): Int {
        val end = minOf(index, s.length)
        var count = 0
        for (i in 0 until end) if (s[i] == '\n') count += 1
        return count
    }

    private fun tagOf(text: Spanned, line: IntArray): NoteLineTag =
        CarryNoteBlockMapper.lineTagForLine(text, line[0], line[1])

    private fun isOwnLine(text: Spanned, line: IntArray): Boolean =
        CarryNoteBlockMapper.isMappersOwnLine(text, line[0], line[1])

    /**
     * Only paragraph and heading lines can soft-carry into each other or be joined by Backspace.
     * Code, attachment and "none" leaves never qualify.
     */
    private fun isTextLeaf(tag: NoteLineTag): Boolean =
        tag.leaf.type == "paragraph" || tag.leaf.type == "heading"

    /**
     * Maps the whole edited text back to blocks. It pairs them with a target line number and an
     * offset counted from that line's content start, the same form caretForLine resolves.
     */
    private fun editOf(edited: Spanned, lineIndex: Int, offset: Int): CarryNoteEdit =
        CarryNoteEdit(CarryNoteBlockMapper.blocksFrom(edited), lineIndex, offset)

    /**
     * True when the line above ends in a soft break (br set) and flows into this line as one
     * block. Both lines must be text lines with equal quote and lists, and this line must not open
     * a new list marker. Rules acting at a line's start refuse to split such a pair.
     */
    private fun carriesOnInto(above: NoteLineTag?, tag: NoteLineTag): Boolean =
        above != null &&
            above.br != null &&
            isTextLeaf(above) &&
            isTextLeaf(tag) &&
            !tag.marker &&
            above.quote == tag.quote &&
            above.lists == tag.lists

    /**
     * Tag of the previous line, found through the character just before this line's start. It is
     * null on the first line.
     */
    private fun tagAbove(text: Spanned, line: IntArray): NoteLineTag? =
        if (line[0] == 0) null
        else tagOf(text, lineAt(text.toString(), line[0] - 1))

    /**
     * When a newline follows the line, the trailing flag is copied from the line's current tag.
     * Changing leaf, quote or lists then cannot alter how the line is terminated. On the last line
     * the given tag is applied unchanged.
     */
    private fun setTag(text: SpannableStringBuilder, line: IntArray, tag: NoteLineTag) =
        CarryNoteBlockMapper.setLineTag(
            text,
            line[0],
            line[1],
            if (line[1] < text.length) tag.copy(trailing = tagOf(text, line).trailing) else tag,
        )

    /**
     * Fresh random id for new list, quote and code block containers.
     */
    private fun newContainerId(): String = UUID.randomUUID().toString()

    /**
     * A single newline whose CarryNoteLineEndSpan carries the tag of the line it ends. The span is
     * exclusive at both edges, so text typed next to it never joins the span.
     */
    private fun lineBreakWithTag(tag: NoteLineTag): Spanned {
        val breakText = SpannableString("\n")
        breakText.setSpan(
            CarryNoteLineEndSpan(tag),
            0,
            1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return breakText
    }

    /**
     * The two-character bullet glyph and space, covered by a CarryNoteMarkerSpan. Every list kind
     * gets this same glyph here, including ordered and check lists.
     */
    private fun marker(): Spanned {
        val markerText = SpannableString("\u2022 ")
        markerText.setSpan(
            CarryNoteMarkerSpan(),
            0,
            markerText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return markerText
    }

    /**
     * Before a non-empty range is replaced, marker, attachment and line-end spans lying wholly
     * inside it are removed explicitly. This keeps them out of the result. Spans that reach past
     * either edge, and zero-length spans, are kept.
     */
    private fun replace(text: SpannableStringBuilder, start: Int, end: Int, replacement: CharSequence) {
        if (end > start) {
            for (kind in listOf(
                CarryNoteMarkerSpan::class.java,
                CarryNoteAttachmentSpan::class.java,
                CarryNoteLineEndSpan::class.java,
            )) {
                CarryNoteBlockMapper.spansNear(text, start, end, kind)
                    .filter { span ->
                        val spanStart = text.getSpanStart(span)
                        val spanEnd = text.getSpanEnd(span)
                        spanEnd > spanStart && spanStart >= start && spanEnd <= end
                    }
                    .forEach { text.removeSpan(it) }
            }
        }
        text.replace(start, end, replacement)
    }

    /**
     * Innermost list of a marker line: its kind, its zero-based nesting depth, the character
     * length of its marker, and its checked state, which is non-null only for check lists.
     */
    private class ListInfo(
        val kind: String,
        val depth: Int,
        val markerLength: Int,
        val checked: Boolean?,
    )

    /**
     * Null for an empty line, a line without a marker or lists, or a line whose marker measures
     * zero characters. For lists [bulletList, checkList] with checked true, the result is kind
     * checkList, depth 1, checked true.
     */
    private fun listInfo(text: Spanned, line: IntArray): ListInfo? {
        if (line[1] == line[0]) return null
        val tag = tagOf(text, line)
        if (!tag.marker) return null
        if (tag.lists.isEmpty()) return null
        val markerLength = CarryNoteBlockMapper.markerLengthOfLine(text, line[0], line[1])
        if (markerLength == 0) return null
        return ListInfo(
            tag.lists.last().kind,
            tag.lists.size - 1,
            markerLength,
            if (tag.lists.last().kind == "checkList") tag.checked == true else null,
        )
    }

    /** Where visible content starts, past the list's marker text. */
    private fun contentStart(line: IntArray, info: ListInfo?): Int =
        if (info == null) line[0] else line[0] + minOf(info.markerLength, line[1] - line[0])

    /** Markdown list shortcuts. A number only counts once the `.` is typed. */
    private class Shortcut(val kind: String, val checked: Boolean?)

    /**
     * Leading spaces and tabs are ignored, and the rest must match exactly. "  -" opens a bullet
     * list, "1." an ordered list, and "2." or "-x" nothing. The caller passes the text before the
     * caret, without the space being typed.
     */
    private fun listShortcutInfo(typed: String): Shortcut? {
        val trimmed = typed.trimStart(' ', '\t')
        return when {
            trimmed == "*" || trimmed == "-" || trimmed == "+" -> Shortcut("bulletList", null)
            trimmed == "1." -> Shortcut("orderedList", null)
            trimmed == "[ ]" || trimmed == "[]" -> Shortcut("checkList", false)
            trimmed == "[x]" || trimmed == "[X]" -> Shortcut("checkList", true)
            else -> null
        }
    }

    /** Whether a keystroke typed `* ` / `1.` / `[]` and should open a list. */
    fun isListOpening(typed: String): Boolean = listShortcutInfo(typed) != null

    /** Lift a list line one level out. Edits the caller's builder in place. */
    private fun liftListLine(text: SpannableStringBuilder, line: IntArray, info: ListInfo) {
        // One level: the marker text and the only list are removed, and a "none" leaf becomes a
        // paragraph. Deeper: the innermost list is dropped, and the marker is replaced by a fresh
        // bullet for the parent list.
        val tag = tagOf(text, line)
        val lists = tag.lists
        val end = contentStart(line, info)
        if (lists.size <= 1) {
            var fixed = tag.copy(lists = emptyList<NoteListRef>(), marker = false, checked = null)
            if (tag.leaf.type == "none") {
                fixed = fixed.copy(leaf = PARAGRAPH)
            }
            replace(text, line[0], end, "")
            // The line end shrinks by the removed marker length. A line spanning 10 to 17 with a
            // 2-character marker spans 10 to 15 afterwards.
            setTag(text, intArrayOf(line[0], line[1] - (end - line[0])), fixed)
        } else {
            val parentLists = lists.dropLast(1)
            // The checked state survives only from a checked check list into a check-list parent.
            // A check-list parent otherwise gets false, and any other parent gets null.
            val parentChecked =
                if (parentLists.last().kind == "checkList") lists.last().kind == "checkList" && tag.checked == true
                else null
            val fixed = tag.copy(lists = parentLists, marker = true, checked = parentChecked)
            val spanned = marker()
            replace(text, line[0], end, spanned)
            // The end shifts by the old marker length out and the new 2-character marker in.
            setTag(
                text,
                intArrayOf(line[0], line[1] - (end - line[0]) + spanned.length),
                fixed,
            )
        }
    }

    /** Enter in a list line: split, promote an empty line, or continue the marker. */
    private fun listReturn(text: Spanned, start: Int, end: Int): CarryNoteEdit? {
        val s = text.toString()
        // A range reaching past the text or past the caret's line is left to other rules.
        if (end > s.length) return null
        val line = lineAt(s, start)
        if (end > line[1]) return null
        val info = listInfo(text, line) ?: return null
        val textStart = contentStart(line, info)
        val index = lineIndexAt(s, line[0])
        val edited = SpannableStringBuilder(text)

        // An empty line promotes: one level out, or out of the list entirely.
        if (textStart == line[1]) {
            liftListLine(edited, line, info)
            return editOf(edited, index, 0)
        }

        // A non-empty line splits: the tail keeps the line's own tag and gains a
        // continuation marker, so line-scoped tags like quote follow the text.
        val splitStart = maxOf(start, textStart)
        val removeEnd = maxOf(end, splitStart)
        val tag = tagOf(text, line)
        // The inserted break ends the first half with the line's tag, as a hard break that is not
        // trailing.
        val breakTag = tag.copy(br = null, trailing = false)
        // Three characters: the tagged newline, then a 2-character bullet that opens the new item.
        val continuation: Spanned = SpannableStringBuilder(lineBreakWithTag(breakTag)).append(marker())
        replace(edited, splitStart, removeEnd, continuation)
        // A new check list item always starts unchecked.
        val newLineTag = if (tag.checked != null) tag.copy(checked = false) else tag
        // splitStart + 1 is the first character after the inserted newline, which lies on the new
        // line.
        setTag(edited, lineAt(edited.toString(), splitStart + 1), newLineTag)
        // The caret moves to the content start of the new line, one line below.
        return editOf(edited, index + 1, 0)
    }

    /** Backspace at a list line's content start demotes it one level. */
    private fun listDelete(text: Spanned, start: Int, end: Int): CarryNoteEdit? {
        val s = text.toString()
        if (end > s.length) return null
        val line = lineAt(s, start)
        val info = listInfo(text, line)
        val textStart = contentStart(line, info)
        // The deletion begins inside the marker, so the line is lifted rather than edited
        // character by character.
        if (info != null && start < textStart) {
            if (end > line[1]) return null
            val edited = SpannableStringBuilder(text)
            // The part of the deletion past the marker is removed first; lifting
            // then takes the marker.
            var lineEnd = line[1]
            if (end > textStart) {
                // Removes end - textStart characters at the content start. With a 2-character
                // marker at 0 and a deletion from 1 to 4, the text from 2 to 4 goes first, then
                // the lift takes the marker.
                replace(edited, textStart, textStart + (end - textStart), "")
                lineEnd -= end - textStart
            }
            liftListLine(edited, intArrayOf(line[0], lineEnd), info)
            return editOf(edited, lineIndexAt(s, line[0]), 0)
        } else {
            // The other case: a deletion ending on the next line, used when it joins that line's
            // list item onto this one.
            val next = lineAt(s, end)
            // It applies only when the deletion crosses a line break and does not begin at this
            // line's start.
            if (!(next[0] > start && start != line[0])) return null
            val nextInfo = listInfo(text, next) ?: return null
            val nextEnd = contentStart(next, nextInfo)
            // A deletion reaching past the next line's marker into its text is not handled here.
            if (end > nextEnd) return null
            val joined = CarryNoteBlockMapper.joinedTag(tagOf(text, line), tagOf(text, next))
            val edited = SpannableStringBuilder(text)
            // Removes everything from start through the next line's marker, so the next line's
            // content joins the end of this line.
            replace(edited, start, nextEnd, "")
            setTag(edited, lineAt(edited.toString(), start), joined)
            // The caret offset is counted from this line's content start, so the caret stays where
            // the deletion began.
            return editOf(edited, lineIndexAt(s, line[0]), start - textStart)
        }
    }

    /** Typing "- " or `1.` at line start transforms markdown markup into a list. */
    private fun listShortcut(text: Spanned, index: Int): CarryNoteEdit? {
        val s = text.toString()
        if (index == 0 || index > s.length) return null
        val line = lineAt(s, index)
        // With the caret at the line start, nothing was typed before the space.
        if (index == line[0]) return null
        val tag = tagOf(text, line)
        if (tag.lists.isNotEmpty()) return null
        if (CarryNoteBlockMapper.marksAt(text, index - 1).contains(NoteMark.Simple("code"))) return null
        if (CarryNoteBlockMapper.isCodeLine(text, line[0], line[1])) return null
        val above = tagAbove(text, line)
        // A line that the line above soft-carries into sits mid-block and does not open a list.
        if (above?.br != null) return null
        val prefix = s.substring(line[0], index)
        val shortcut = listShortcutInfo(prefix) ?: return null
        val kind = shortcut.kind
        // The outermost list id above is reused when it has the same kind and the same quote, so
        // consecutive items share a container. With a bullet list X above, typing "- " joins X.
        val aboveRef = above?.lists?.firstOrNull()
        val continuing = above?.quote == tag.quote
        val listId =
            if (aboveRef != null && aboveRef.kind == kind && continuing) aboveRef.id
            else newContainerId()
        val list = NoteListRef(kind, listId)
        // A check shortcut sets checked from the typed box, and "[x]" gives true. Other kinds keep
        // the line's current value.
        val checked = if (kind == "checkList") shortcut.checked ?: false else tag.checked
        var fixed = tag.copy(lists = listOf(list), marker = true, checked = checked)
        val edited = SpannableStringBuilder(text)
        val markerText = marker()
        replace(edited, line[0], index, markerText)
        // The prefix becomes the 2-character marker. "1." keeps the line length, while "[ ]"
        // shortens it by one.
        var editLine = intArrayOf(line[0], line[1] - prefix.length + markerText.length)
        setTag(edited, editLine, fixed)

        // The caret sits on the first line. A soft-folded list keeps its
        // container id across the fold, so the rest follow its shape.
        while (fixed.br != null && editLine[1] < edited.length) {
            editLine = lineAt(edited.toString(), editLine[1] + 1)
            fixed = tagOf(edited, editLine).copy(lists = listOf(list))
            setTag(edited, editLine, fixed)
        }

        // Records the prefix plus the space that triggered it, so the conversion can be undone by
        // restoring exactly what was typed.
        return editOf(edited, lineIndexAt(s, line[0]), 0).apply { shortcutTyped = "$prefix " }
    }

    /**
     * Whether the typed text is a code fence: three backticks or tildes
     * followed by lowercase letters only.
     */
    fun isCodeFence(typed: String): Boolean {
        // "```" alone qualifies, because all() is true on the empty remainder. "```kotlin"
        // qualifies too, but "```Kotlin", "``` x" and "``" do not.
        if (!typed.startsWith("```") && !typed.startsWith("~~~")) return false
        return typed.drop(3).all { it in 'a'..'z' }
    }

    /**
     * The mapper's code block value for the line, or null. Rules compare it with == to decide
     * whether two lines share a block.
     */
    private fun codeBlockOf(text: Spanned, line: IntArray): Any? =
        CarryNoteBlockMapper.codeBlockOfLine(text, line[0], line[1])

    private fun isCode(text: Spanned, line: IntArray): Boolean = codeBlockOf(text, line) != null

    /**
     * False for an empty line. Otherwise true when an attachment span starts at or after the
     * line's start and before its end.
     */
    private fun holdsAttachment(text: Spanned, line: IntArray): Boolean {
        if (line[1] == line[0]) return false
        return CarryNoteBlockMapper.spansNear(text, line[0], line[1], CarryNoteAttachmentSpan::class.java)
            .any { line[0] <= text.getSpanStart(it) && text.getSpanStart(it) < line[1] }
    }

    /**
     * Tag a line. On the mapper's own line a tag that needs its own terminator
     * is appended as a trailing line break instead.
     */
    private fun setTagOwning(text: SpannableStringBuilder, line: IntArray, tag: NoteLineTag) {
        // An attached terminator is a newline with trailing set, appended at the text's end.
        if (isOwnLine(text, line) && needsOwnTerminator(tag)) {
            text.append(lineBreakWithTag(tag.copy(trailing = true)))
        } else {
            setTag(text, line, tag)
        }
    }

    /**
     * In effect, true for any line other than a plain paragraph with no quote and no lists.
     */
    private fun needsOwnTerminator(tag: NoteLineTag): Boolean =
        tag.leaf.type == "codeBlock" ||
            tag.quote != null ||
            tag.leaf.type != "paragraph" ||
            tag.lists.isNotEmpty()

    /**
     * The code line keeps the typing() form of its tag, with the leaf swapped for a code block
     * carrying blockId.
     */
    private fun markLineAsCode(text: SpannableStringBuilder, line: IntArray, blockId: String) =
        setTagOwning(
            text,
            line,
            tagOf(text, line)
                .typing()
                .copy(leaf = NoteLeaf("codeBlock", id = blockId)),
        )

    /**
     * When the line is followed only by its trailing terminator, and the plain tag needs no
     * terminator (no quote, no lists), that final newline is removed before retagging. Returns the
     * tag it applied.
     */
    private fun markLineAsPlain(text: SpannableStringBuilder, line: IntArray): NoteLineTag {
        var tag = tagOf(text, line)
        val plain = tag.typing().copy(leaf = PARAGRAPH)
        if (line[1] + 1 == text.length && tag.trailing && plain.quote == null && plain.lists.isEmpty()) {
            replace(text, line[1], line[1] + 1, "")
        }
        setTag(text, line, plain)
        return plain
    }

    /** A fence line turns the line into a code block. */
    private fun codeShortcut(text: Spanned, start: Int, end: Int, trigger: String): CarryNoteEdit? {
        // Only a caret insertion triggers this, never a replaced selection.
        if (end > start) return null
        val s = text.toString()
        if (start == 0 || start > s.length) return null
        val line = lineAt(s, start)
        if (start == line[0]) return null
        if (tagOf(text, line).lists.isNotEmpty()) return null
        if (isCode(text, line)) return null
        val opening = s.substring(line[0], start)
        if (!isCodeFence(opening)) return null
        val edited = SpannableStringBuilder(text)
        // The fence text is removed, and the line end shrinks by its length.
        replace(edited, line[0], start, "")
        markLineAsCode(edited, intArrayOf(line[0], line[1] - opening.length), newContainerId())
        return editOf(edited, lineIndexAt(s, line[0]), 0).apply {
            // The shortcut is recorded only for the space trigger. A fence closed by Return leaves
            // nothing to undo.
            if (trigger == " ") shortcutTyped = "$opening "
        }
    }

    /**
     * In a code block Return adds a line. On the blank last line it instead
     * leaves the block: the line is dropped and the caret lands in a plain
     * block after it, like a fenced block closing.
     */
    private fun codeReturn(text: Spanned, start: Int, end: Int): CarryNoteEdit? {
        // Applies when the caret sits on an empty code line that is its block's last line,
        // directly below another empty line of the same block, with a block line above both.
        // Pressing Return there removes both blank lines and opens a paragraph after the block.
        if (end > start) return null
        val s = text.toString()
        val line = lineAt(s, start)
        val block = codeBlockOf(text, line) ?: return null
        // The caret line must be empty and followed by a newline.
        if (line[1] > line[0] || line[1] >= s.length) return null
        if (codeBlockOf(text, lineAt(s, line[1] + 1)) == block) return null
        // Room is needed for an empty line and its predecessor above the caret line.
        if (line[0] < 2) return null
        val last = lineAt(s, line[0] - 1)
        if (last[1] > last[0] || last[0] == 0) return null
        if (codeBlockOf(text, last) != block) return null
        val above = lineAt(s, last[0] - 1)
        if (codeBlockOf(text, above) != block) return null
        val edited = SpannableStringBuilder(text)
        // Removes the newlines ending `above` and `last`. `above` then ends at the newline that
        // ended the caret line, so both blank lines disappear.
        replace(edited, last[0] - 1, last[0] + 1, "")
        // The tag is re-read from the edited text, because `above` is now ended by a different
        // break.
        val existing = tagOf(edited, above)
        val next = existing.typing().copy(leaf = PARAGRAPH)
        if (existing.trailing && above[1] + 1 == edited.length) {
            // The block ran to the note's end, so its terminator became this
            // span's document break. Trade it for a real one after the span.
            CarryNoteBlockMapper.setLineTag(edited, above[0], above[1], existing.copy(trailing = false))
            CarryNoteBlockMapper.setLineTag(edited, edited.length, edited.length, next)
        } else {
            // A new break tagged as a paragraph goes right after above's break and forms an empty
            // paragraph line.
            edited.insert(above[1] + 1, lineBreakWithTag(next))
        }
        // The caret lands on the line after `above`, the new paragraph.
        return editOf(edited, lineIndexAt(s, above[0]) + 1, 0)
    }

    /**
     * Backspace over a line break at a code block's edge: a code line leaves its
     * block, a plain line joins the code line above.
     */
    private fun codeDelete(text: Spanned, start: Int, end: Int, selStart: Int, selEnd: Int): CarryNoteEdit? {
        // Only a one-character Backspace with no selection, removing the character just before the
        // caret.
        if (!(selStart == selEnd && end - start == 1 && end == selStart)) return null
        val s = text.toString()
        if (!(selStart <= s.length && s[start] == '\n')) return null
        val line = lineAt(s, selStart)
        val above = lineAt(s, start)
        val inCode = codeBlockOf(text, line)
        val aboveCode = codeBlockOf(text, above)
        // The caret line is code, but the line above is not in the same block. The line becomes
        // plain and the break stays.
        if (inCode != null && aboveCode != inCode) {
            val edited = SpannableStringBuilder(text)
            markLineAsPlain(edited, line)
            return editOf(edited, lineIndexAt(s, line[0]), 0)
        }
        if (inCode == null && aboveCode != null) {
            // A line holding an attachment is not joined; the text stays as it is.
            if (holdsAttachment(text, line)) return editOf(text, lineIndexAt(s, line[0]), 0)
            // The plain line's own list marker, if any, is skipped so it does not land inside the
            // code line.
            val textStart = contentStart(line, listInfo(text, line))
            val tag = CarryNoteBlockMapper.joinedTag(tagOf(text, above), tagOf(text, line)).copy(br = null)
            val edited = SpannableStringBuilder(text)
            // Removes the break and the lower line's marker, so its text follows the code line
            // directly.
            replace(edited, start, textStart, "")
            // The joined end is the code line's end plus the remaining content. For a code line
            // from 0 to 5 and a line from 6 to 12 with a 2-character marker, removing 5 to 8
            // leaves the joined line from 0 to 9.
            val joined = intArrayOf(above[0], above[1] + (line[1] - textStart))
            for (span in CarryNoteBlockMapper.spansNear(
                edited,
                joined[0],
                joined[1],
                CarryNoteMarkerSpan::class.java,
            )) {
                val rangeStart = edited.getSpanStart(span)
                val rangeEnd = edited.getSpanEnd(span)
                // Marker spans left inside the joined line are dropped.
                if (rangeStart >= joined[0] && rangeEnd <= joined[1]) edited.removeSpan(span)
            }
            setTag(edited, joined, tag)
            // The caret lands at the old end of the code line's text.
            return editOf(edited, lineIndexAt(s, above[0]), above[1] - above[0])
        }
        return null
    }

    private fun undoShortcut(text: Spanned, selStart: Int, selEnd: Int, shortcut: CarryNoteShortcut): CarryNoteEdit? {
        val prefix = shortcut.typed
        // Undo applies only while the caret stands where the shortcut left it and the text is
        // unchanged since.
        if (!(selStart == selEnd && selStart == shortcut.caret)) return null
        val s = text.toString()
        if (s != shortcut.text) return null
        val line = lineAt(s, shortcut.caret)
        val info = listInfo(text, line)
        val edited = SpannableStringBuilder(text)
        if (info != null) {
            val tag = tagOf(text, line)
            // The list id is remembered so that soft-folded lines are released only while they
            // belong to the same list.
            val listId = tag.lists.firstOrNull()?.id
            var lifted = tag.copy(lists = emptyList<NoteListRef>(), marker = false, checked = null)
            val end = contentStart(line, info)
            // The marker is replaced by the typed text, and the line end moves by the length
            // difference.
            replace(edited, line[0], end, prefix)
            var editLine = intArrayOf(line[0], line[1] - (end - line[0]) + prefix.length)
            setTag(edited, editLine, lifted)

            // Soft-folded lines of the same item leave the list too.
            while (lifted.br != null && editLine[1] < edited.length) {
                editLine = lineAt(edited.toString(), editLine[1] + 1)
                val nextTag = tagOf(edited, editLine)
                // Stops at a line of another list, at a new marker, or when the lifted line had no
                // list id.
                if (listId == null || nextTag.lists.firstOrNull()?.id != listId || nextTag.marker) break
                lifted = nextTag.copy(lists = emptyList<NoteListRef>())
                setTag(edited, editLine, lifted)
            }
        } else if (isCode(text, line)) {
            // Undo the block conversion and put the typed text back.
            val tag = markLineAsPlain(edited, line)
            replace(edited, line[0], line[0], prefix)
            // The restored text lengthens the line by prefix.length.
            setTag(edited, intArrayOf(line[0], line[1] + prefix.length), tag)
        } else {
            return null
        }
        // The caret goes after the restored text.
        return editOf(edited, lineIndexAt(s, line[0]), prefix.length)
    }

    /**
     * Return at a heading's end opens a paragraph after it; at its start, a
     * paragraph before it.
     */
    private fun headingReturn(text: Spanned, start: Int, end: Int): CarryNoteEdit? {
        val s = text.toString()
        if (end > s.length) return null
        val line = lineAt(s, start)
        if (end > line[1]) return null
        // The mapper's own line is left to other rules.
        if (isOwnLine(text, line)) return null
        val tag = tagOf(text, line)
        if (tag.leaf.type != "heading") return null
        if (tag.lists.isNotEmpty()) return null
        // At the end: the caret reaches the line end, and the line does not soft-break into the
        // next one.
        val endsLine = end == line[1] && tag.br == null
        // At the start: the caret is at the line start, and the line is not a soft continuation of
        // the line above. On an empty heading both hold, and the end case runs.
        val startsLine = start == line[0] && !carriesOnInto(tagAbove(text, line), tag)
        if (!endsLine && !startsLine) return null
        val index = lineIndexAt(s, line[0])
        val paragraph = tag.typing().copy(leaf = PARAGRAPH)
        val edited = SpannableStringBuilder(text)
        if (endsLine) {
            // The heading keeps its line and a fresh paragraph follows.
            replace(edited, start, end, lineBreakWithTag(tag.copy(br = null, trailing = false)))
            setTag(edited, lineAt(edited.toString(), start + 1), paragraph)
            return editOf(edited, index + 1, 0)
        }
        // At the heading's start an empty paragraph opens above it.
        replace(edited, start, end, lineBreakWithTag(paragraph))
        return editOf(edited, index + 1, 0)
    }

    /**
     * Backspace at the start of a plain text line removes the line above when
     * it is empty, or when it holds only an attachment and this line has text.
     */
    private fun blockBackspace(text: Spanned, line: IntArray): CarryNoteEdit? {
        if (line[0] == 0) return null
        if (isOwnLine(text, line)) return null
        val s = text.toString()
        val tag = tagOf(text, line)
        if (tag.quote != null) return null
        if (tag.lists.isNotEmpty()) return null
        if (!isTextLeaf(tag)) return null
        val above = lineAt(s, line[0] - 1)
        val aboveTag = tagOf(text, above)
        // The line above must be an unquoted, unlisted line with no marker and no soft break.
        if (aboveTag.quote != null || aboveTag.lists.isNotEmpty() || aboveTag.marker || aboveTag.br != null) return null
        val aboveEmpty = above[1] == above[0] && isTextLeaf(aboveTag)
        // Attachment-only: exactly one object-replacement character covered by an attachment span
        // starting at or before it.
        val aboveAtomic =
            (above[1] - above[0]) == 1 &&
                s.substring(above[0], above[1]) == "\uFFFC" &&
                CarryNoteBlockMapper.spansNear(text, above[0], above[1], CarryNoteAttachmentSpan::class.java)
                    .any { text.getSpanStart(it) <= above[0] && text.getSpanEnd(it) > above[0] }
        // An empty text line above always goes. An attachment line goes only when the current line
        // has text.
        if (!(aboveEmpty || (aboveAtomic && line[1] > line[0]))) return null
        val edited = SpannableStringBuilder(text)
        // Removes the line above together with its newline. The current line keeps its own tag and
        // break.
        replace(edited, above[0], above[1] + 1, "")
        // The current line moves up by one, and the caret stays at its start.
        val joinedAt = lineIndexAt(s, line[0]) - 1
        return editOf(edited, joinedAt, 0)
    }

    /** An empty heading at the note's start becomes a paragraph. */
    private fun emptyHeadingAtNoteStart(text: Spanned): CarryNoteEdit? {
        val line = lineAt(text.toString(), 0)
        // Only when the first line is empty.
        if (line[1] > line[0]) return null
        if (isOwnLine(text, line)) return null
        val tag = tagOf(text, line)
        if (tag.leaf.type != "heading") return null
        if (tag.quote != null || tag.lists.isNotEmpty()) return null
        val edited = SpannableStringBuilder(text)
        setTag(edited, line, tag.copy(leaf = PARAGRAPH))
        return editOf(edited, 0, 0)
    }

    /**
     * Return on an empty quoted line: inside a quote run the line starts a fresh
     * quote, at the run's edge it leaves the quote.
     */
    private fun quoteEmptyLineReturn(text: Spanned, start: Int, end: Int): CarryNoteEdit? {
        if (end > start) return null
        val s = text.toString()
        if (start > s.length) return null
        val line = lineAt(s, start)
        if (line[1] > line[0]) return null
        if (isOwnLine(text, line)) return null
        val tag = tagOf(text, line)
        if (tag.quote == null) return null
        if (tag.lists.isNotEmpty()) return null
        if (!isTextLeaf(tag)) return null
        // A line that soft-breaks into the next is not handled here.
        if (tag.br != null) return null
        val above = tagAbove(text, line)
        if (carriesOnInto(above, tag)) return null
        // The line below, if any. The mapper's own line counts as no neighbour.
        val under = if (line[1] < s.length) lineAt(s, line[1] + 1) else null
        val underTagValue = under?.takeUnless { isOwnLine(text, it) }?.let { tagOf(text, it) }
        val aboveShares = above?.quote == tag.quote
        val underShares = underTagValue?.quote == tag.quote
        val edited = SpannableStringBuilder(text)
        // Example: quote Q holds a, an empty line, b and c. Return on the empty line moves it, b
        // and c into a new quote, splitting Q in two.
        if (aboveShares && underShares) {
            // The line and the quoted lines after it form a new quote.
            moveToQuote(edited, line, tag.quote, newContainerId())
        } else {
            // At the quote's edge the line just leaves the quote.
            setTag(edited, line, tag.copy(quote = null))
        }
        return editOf(edited, lineIndexAt(s, line[0]), 0)
    }

    /** Move the line and the following lines quoted as `from` into quote `into`. */
    private fun moveToQuote(edited: SpannableStringBuilder, line: IntArray, from: String?, into: String?) {
        // Walks forward from the line until it meets the mapper's own line, a line not quoted as
        // `from`, or the text's end.
        var line = line
        while (true) {
            val t = tagOf(edited, line)
            if (isOwnLine(edited, line) || t.quote != from) return
            setTag(edited, line, t.copy(quote = into))
            if (line[1] >= edited.length) return
            line = lineAt(edited.toString(), line[1] + 1)
        }
    }

    private fun quoteBackspace(text: Spanned, line: IntArray): CarryNoteEdit? {
        if (isOwnLine(text, line)) return null
        val tag = tagOf(text, line)
        if (tag.quote == null) return null
        if (tag.lists.isNotEmpty()) return null
        if (!isTextLeaf(tag)) return null
        val above = tagAbove(text, line)
        if (carriesOnInto(above, tag)) return null
        // Below a different quote the lines move into that quote.
        val index = lineIndexAt(text.toString(), line[0])
        val edited = SpannableStringBuilder(text)
        // Here the lines join the quote above instead of losing their quote.
        if (above != null && above.quote != null && above.quote != tag.quote) {
            moveToQuote(edited, line, tag.quote, above.quote)
            return editOf(edited, index, 0)
        }
        // An empty heading at the note's start also becomes a paragraph.
        val headed = line[0] == 0 && line[1] == line[0] && tag.leaf.type == "heading"
        // The quote is dropped from the line and the soft-folded lines after it.
        var current = tag
        var at = line
        while (true) {
            setTag(edited, at, current.copy(quote = null).let { if (headed) it.copy(leaf = PARAGRAPH) else it })
            if (current.br == null || at[1] >= edited.length) break
            at = lineAt(edited.toString(), at[1] + 1)
            val next = tagOf(edited, at)
            if (isOwnLine(edited, at) || !carriesOnInto(current, next)) break
            current = next
        }
        return editOf(edited, index, 0)
    }

    /** Backspace over a line break: a quoted line leaves its quote, else a blank line above is removed. */
    private fun lineBreakDelete(text: Spanned, start: Int, end: Int, selStart: Int, selEnd: Int): CarryNoteEdit? {
        val s = text.toString()
        if (!(selStart == selEnd && end - start == 1 && end == selStart)) return null
        if (!(end <= s.length && s[start] == '\n')) return null
        val line = lineAt(s, selStart)
        // The quote rule goes first. The block rule runs only when the line has no quote or the
        // quote rule declines.
        return quoteBackspace(text, line) ?: blockBackspace(text, line)
    }

    // ---- Keyboard edit: predict the resulting canonical blocks. ----

    private fun isAttachmentLine(line: NoteLine): Boolean =
        line.runs.size == 1 && line.runs[0] is NoteRun.Attachment

    private fun holdsAttachmentRun(line: NoteLine): Boolean =
        line.runs.any { it is NoteRun.Attachment }

    /**
     * The last line of the block that `start` begins. Code runs while the lines
     * share its code block; text runs while lines soft-carry on. A line holding
     * an attachment ends either.
     */
    private fun blockEnd(lines: List<NoteLine>, start: Int): Int {
        val tag = lines[start].tag
        if (tag.leaf.type == "codeBlock") {
            var i = start
            while (i + 1 < lines.size) {
                val t = lines[i + 1].tag
                // The code run stops at another leaf or block id, or at a marker line.
                if (t.leaf.type != "codeBlock" || t.leaf.id != tag.leaf.id || t.marker) break
                if (t.quote != tag.quote || t.lists != tag.lists) break
                if (holdsAttachmentRun(lines[i + 1])) break
                i += 1
            }
            return i
        }
        if (!isTextLeaf(tag) || holdsAttachmentRun(lines[start])) return start
        var i = start
        // A text block follows the soft-carry chain from line to line.
        while (i + 1 < lines.size && carriesOnInto(lines[i].tag, lines[i + 1].tag)) {
            if (holdsAttachmentRun(lines[i + 1])) break
            i += 1
        }
        return i
    }

    /** Whether `next` continues the list item a marker line opens. */
    private fun itemContinues(marker: NoteLineTag, next: NoteLineTag?): Boolean {
        // With marker lists [A], next lists [A, B] continue the item as nesting. Next lists [A]
        // without a marker continue it, while [A] with a marker start a new item.
        if (next == null) return false
        if (marker.quote != next.quote) return false
        // It continues when it shares the marker's lists by id and is not a new
        // marker at the same depth.
        if (next.lists.size < marker.lists.size) return false
        for (i in marker.lists.indices) {
            if (next.lists[i].id != marker.lists[i].id) return false
        }
        return !(next.lists.size == marker.lists.size && next.marker)
    }

    /** Insert an image or file chip as a line of its own. */
    fun editInsertingAttachment(block: JSONObject, text: Spanned, caretAt: Int): CarryNoteEdit? {
        // Only image and fileChip blocks can be inserted. Any other type returns null.
        val type = (block.opt("type") as? String).takeIf { it == "image" || it == "fileChip" } ?: return null
        val s = text.toString()
        val caret = caretAt.coerceIn(0, s.length)
        val lines = CarryNoteBlockMapper.linesOfText(text).toMutableList()
        // The caret's line number indexes the mapper's line list.
        val line = lineIndexAt(s, caret)
        // The attachment lands after the caret's block and takes that block's quote.
        val tag: NoteLineTag
        var i: Int
        if (line >= lines.size) {
            // When the caret lies past the mapped lines, the attachment is appended as an
            // unquoted, unlisted line. On an empty list i is -1, so it goes first.
            i = lines.size - 1
            tag = NoteLineTag(PARAGRAPH)
        } else {
            val current = lines[line].tag
            val content = lineAt(s, caret)
            // The content start skips the line's marker, so a caret just after a bullet counts as
            // at the start.
            val contentStart = content[0] + CarryNoteBlockMapper.markerLengthOfLine(text, content[0], content[1])
            if (caret == contentStart && line > 0 && isAttachmentLine(lines[line - 1]) &&
                lines[line - 1].tag.quote == current.quote
            ) {
                // At the content start just below an attachment, the new one
                // follows that attachment.
                tag = lines[line - 1].tag
                i = line - 1
            } else {
                tag = current
                // Otherwise the attachment goes after the whole block the caret's line belongs to.
                i = blockEnd(lines, line)
            }
        }
        // Inside a check list the attachment goes after the list's lines and
        // leaves that list.
        var lists = tag.lists
        // Only the first check list level counts. Lines sharing that list's id at that depth are
        // skipped, then the attachment keeps only the outer lists. With lists [A, checkList C],
        // lines inside C are passed and the attachment is tagged [A].
        for (index in lists.indices) {
            if (lists[index].kind != "checkList") continue
            while (i + 1 < lines.size) {
                val next = lines[i + 1].tag.lists
                if (next.size <= index || next[index].id != lists[index].id) break
                i += 1
            }
            lists = lists.subList(0, index)
            break
        }
        val attachment = CarryNoteBlockMapper.attachmentOf(block)
        val attachmentTag = NoteLineTag(NoteLeaf(type), tag.quote, lists)
        // The attachment line's text is the object-replacement character, with one attachment run.
        lines.add(i + 1, NoteLine("\uFFFC", attachmentTag, listOf(NoteRun.Attachment(attachment))))
        // An attachment at the end gets an empty paragraph after it.
        if (i + 2 == lines.size) {
            lines.add(NoteLine("", NoteLineTag(PARAGRAPH), emptyList()))
        }
        val blocks = CarryNoteBlockMapper.docOf(lines)
        // Find the new attachment line in the mapped document by its id.
        val mapped = CarryNoteBlockMapper.linesOf(blocks)
        // docOf may regroup lines, so the attachment is located by its id. The last match wins,
        // and i + 1 is the fallback.
        var inserted = i + 1
        for ((index, line) in mapped.lines.withIndex()) {
            if (line.runs.any { it is NoteRun.Attachment && it.attachment.attachmentId == attachment.attachmentId }) {
                inserted = index
            }
        }
        // The caret goes to the line just after the attachment.
        return CarryNoteEdit(blocks, inserted + 1, 0)
    }

    /** Remove every attachment with the given id, including duplicates. */
    fun editRemovingAttachment(attachmentId: String, text: Spanned, caretAt: Int): CarryNoteEdit? {
        // An empty id matches nothing and returns null.
        if (attachmentId.isEmpty()) return null
        val s = text.toString()
        val caret = caretAt.coerceIn(0, s.length)
        val lines = CarryNoteBlockMapper.linesOfText(text).toMutableList()
        var line = lineIndexAt(s, caret)
        val content = lineAt(s, caret)
        val contentStart = content[0] + CarryNoteBlockMapper.markerLengthOfLine(text, content[0], content[1])
        // The offset is measured past the marker, and a caret inside the marker counts as 0.
        var offset = if (caret > contentStart) caret - contentStart else 0
        var changed = false
        // The list is walked from the end, so removals never shift lines that are still to be
        // visited.
        for (index in lines.indices.reversed()) {
            val source = lines[index]
            val kept = mutableListOf<NoteRun>()
            var removed = false
            var emptyContent = true
            for (run in source.runs) {
                if (run is NoteRun.Attachment && run.attachment.attachmentId == attachmentId) {
                    removed = true
                    continue
                }
                kept += run
                // A line is empty when its only remaining runs are markers or carry no text.
                if (run !is NoteRun.Marker && run.text.isNotEmpty()) emptyContent = false
            }
            if (!removed) continue
            changed = true
            // An emptied line without a marker is removed. A marker line stays with its remaining
            // runs, so the list item keeps its place.
            if (emptyContent && !source.tag.marker) {
                lines.removeAt(index)
                if (index < line) {
                    // Lines removed above the caret shift it up.
                    line -= 1
                } else if (index == line) {
                    offset = 0
                }
                // The line before is a bare marker line with leaf "none". If its item no longer
                // continues into the line now following, it becomes a paragraph.
                if (index > 0) {
                    val predecessor = lines[index - 1]
                    val following = lines.getOrNull(index)?.tag
                    if (predecessor.tag.leaf.type == "none" && predecessor.tag.marker &&
                        !itemContinues(predecessor.tag, following)
                    ) {
                        lines[index - 1] = predecessor.copy(
                            tag = predecessor.tag.copy(leaf = PARAGRAPH),
                        )
                    }
                }
            } else {
                lines[index] = NoteLine(kept.joinToString("") { it.text }, source.tag, kept)
            }
        }
        if (!changed) return null
        // When every line is gone, the result is an empty document with the caret at 0, 0.
        if (lines.isEmpty()) return CarryNoteEdit(CarryNoteBlockMapper.docOf(lines), 0, 0)
        if (line >= lines.size) {
            line = lines.size - 1
            // When the caret's line was removed from the end, the caret goes to the last line with
            // an offset beyond any line length, which caretForLine turns into that line's end.
            offset = Int.MAX_VALUE / 2
        }
        return CarryNoteEdit(CarryNoteBlockMapper.docOf(lines), line, offset)
    }

    /** The edit one text replacement makes to the note's blocks, or null when no rule applies. */
    fun editReplacing(
        start: Int,
        end: Int,
        replacement: String,
        text: Spanned,
        selStart: Int,
        selEnd: Int,
        shortcut: CarryNoteShortcut?,
    ): CarryNoteEdit? {
        // Ranges that are negative, reversed or beyond the text never match a rule.
        if (start < 0 || end < start || end > text.length) return null
        if (replacement == "\n") {
            // Inside a code block Return is handled by the code rules alone.
            if (isCode(text, lineAt(text.toString(), selStart))) {
                return codeReturn(text, start, end)
            }
            return codeShortcut(text, start, end, replacement)
                ?: listReturn(text, start, end)
                // Before the heading rule: a quoted empty heading leaves the quote first.
                ?: quoteEmptyLineReturn(text, start, end)
                ?: headingReturn(text, start, end)
        }
        // A space typed at a caret, with no selection, is the only trigger for both shortcuts.
        if (replacement == " " && end == start) {
            return codeShortcut(text, start, end, replacement) ?: listShortcut(text, start)
        }
        if (replacement.isEmpty() && end > start) {
            // A one-character Backspace ending at the recorded shortcut caret tries undo before
            // any other delete rule.
            if (shortcut != null && end - start == 1 && end == shortcut.caret) {
                undoShortcut(text, selStart, selEnd, shortcut)?.let { return it }
            }
            return codeDelete(text, start, end, selStart, selEnd)
                ?: listDelete(text, start, end)
                ?: lineBreakDelete(text, start, end, selStart, selEnd)
        }
        return null
    }

    /** The edit Backspace makes at the note's start, or null when no rule applies. */
    fun editForBackspaceAtStart(text: Spanned, shortcut: CarryNoteShortcut?): CarryNoteEdit? {
        // Undo is tried with the caret at 0, the only caret position this entry point sees.
        if (shortcut != null) undoShortcut(text, 0, 0, shortcut)?.let { return it }
        // A code line at the start becomes plain in place.
        val line = lineAt(text.toString(), 0)
        if (isCode(text, line)) {
            val edited = SpannableStringBuilder(text)
            markLineAsPlain(edited, line)
            return editOf(edited, 0, 0)
        }
        // A quoted line leaves its quote before the heading rule applies.
        return quoteBackspace(text, line)
            ?: emptyHeadingAtNoteStart(text)
    }

    /**
     * Turn the selected lines into one code block, or back into plain lines
     * when all of them are code already.
     */
    fun editTogglingCodeBlock(text: Spanned, selStart: Int, selEnd: Int): CarryNoteEdit? {
        val source = text.toString()
        // Both ends are clamped to the text, and the end never falls before the start.
        val selStart = selStart.coerceIn(0, source.length)
        val selEnd = selEnd.coerceIn(selStart, source.length)
        // For a non-empty selection this is its last character, so a selection ending just after a
        // newline does not pull in the next line. For "ab\ncd" with selection 0 to 3, the position
        // is 2 and only "ab" is included.
        val lastPosition = if (selEnd > selStart) selEnd - 1 else selStart
        val lines = mutableListOf<IntArray>()
        var lineStart = selStart
        while (true) {
            val line = lineAt(source, lineStart)
            lines += line
            // Collects each line until one ends at or past the last position, or at the text's
            // end.
            if (!(line[1] < lastPosition && line[1] < source.length)) break
            lineStart = line[1] + 1
        }

        // An all-code selection turns plain. Otherwise the lines join the first
        // code block met, or a new one when there is none.
        var blockId: String? = null
        var allCode = true
        var foundCode = false
        for (line in lines) {
            val block = codeBlockOf(text, line)
            if (block == null) allCode = false
            if (!foundCode && block != null) {
                // The first code line met supplies the shared block id for the whole selection.
                blockId = block as? String
                foundCode = true
            }
        }
        if (!foundCode) blockId = newContainerId()

        val first = lines.first()
        val info = listInfo(text, first)
        val end = contentStart(first, info)

        // The caret keeps its offset past the first line's marker, which the
        // conversion drops.
        val caret = if (selStart > end) selStart - end else 0

        val edited = SpannableStringBuilder(text)
        // End to start, so edits don't shift lines not yet visited.
        for (line in lines.asReversed()) {
            if (allCode) {
                markLineAsPlain(edited, line)
            } else if (!holdsAttachment(edited, line)) {
                val tag = tagOf(edited, line)
                val markerLength =
                    CarryNoteBlockMapper.markerLengthOfLine(
                        edited,
                        line[0],
                        line[1],
                    )
                var end = line[1]
                // The marker text is removed first, and the line end shrinks to match.
                if (markerLength > 0) {
                    replace(edited, line[0], line[0] + markerLength, "")
                    end -= markerLength
                }
                // A code line keeps its quote but leaves any list.
                val newTag =
                    tag.typing().copy(
                        leaf = NoteLeaf("codeBlock", id = blockId),
                        lists = emptyList(),
                    )
                // On the mapper's own line the code tag is appended as a trailing break instead of
                // being set.
                setTagOwning(edited, intArrayOf(line[0], end), newTag)
            }
        }
        return editOf(edited, lineIndexAt(source, first[0]), caret)
    }

    /**
     * The marker's start and length when the line is a check list item.
     */
    fun checkMarkerOfLine(text: Spanned, line: IntArray): IntArray? {
        val info = listInfo(text, line) ?: return null
        if (info.kind != "checkList") return null
        // The result is the line's start followed by the marker's length, not an end position.
        return intArrayOf(line[0], info.markerLength)
    }

    /**
     * Toggle the check the canonical model recognizes at `index`, or `null` when
     * the position is not on a check marker it owns.
     */
    fun editTogglingCheckAt(index: Int, text: Spanned): CarryNoteEdit? {
        val s = text.toString()
        if (index < 0 || index >= s.length) return null
        val line = lineAt(s, index)
        val segment = checkMarkerOfLine(text, line) ?: return null
        // Only a position inside the marker toggles the check. A tap on the item's text does not.
        if (!(index >= segment[0] && index < segment[0] + segment[1])) return null
        val tag = tagOf(text, line)
        val edited = SpannableStringBuilder(text)
        // A null or false checked state becomes true, and true becomes false.
        setTag(edited, line, tag.copy(checked = tag.checked != true))
        // Unlike the other rules, this edit carries line index -1 rather than a line of the text.
        return CarryNoteEdit(CarryNoteBlockMapper.blocksFrom(edited), -1, 0)
    }

    /**
     * Resolve (lineIndex, offset-within-visible-line) into an absolute caret
     * position, skipping any marker glyphs so the offset counts real text.
     */
    fun caretForLine(lineIndex: Int, offset: Int, text: Spanned): Int {
        val s = text.toString()
        var pos = 0
        var current = 0
        // Walks past lineIndex newlines. A lineIndex beyond the last line stops at the text's end,
        // which lands on the last line.
        while (current < lineIndex && pos < s.length) {
            if (s[pos] == '\n') current += 1
            pos += 1
        }
        val line = lineAt(s, pos)
        // The offset is counted from the content start, past any list marker.
        val end = contentStart(line, listInfo(text, line))
        val lineLength = line[1] - end
        // An offset past the line's text lands at the line's end.
        if (offset > lineLength) return line[1]
        // A negative offset clamps to the content start.
        return end + maxOf(0, offset)
    }
}
