/*
 * These tests check that the block mapper turns note blocks into text and back without loss, and
 * that it edits inline marks correctly. noteText builds the spannable from block JSON, and
 * blocksFrom reads it back. The mark helpers then join, split and list marks on that same text.
 */
package com.dorvovik.carry.notes

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Blocks to text and back, and the mark edits the commands rest on. */
@RunWith(RobolectricTestRunner::class)
class CarryNoteBlockMapperTest {
  @Test
  fun blocksComeBackUnchangedThroughTheText() {
    // This sample covers quote ids, a line break that carries a mark, a heading with two marks, an
    // empty marker-only item, an image inside a list, and an item nested two lists deep.
    val nested = """[
      {"type":"paragraph","quote":"q1","content":[{"type":"text","text":"a"},{"type":"br","marks":["italic"]},{"type":"text","text":"b"}]},
      {"type":"heading","level":2,"quote":"q1","content":[{"type":"text","text":"h","marks":["bold","code"]}]},
      {"type":"none","lists":[{"kind":"orderedList","id":"o1"}],"marker":true,"content":[]},
      {"type":"image","attachmentId":"i2","lists":[{"kind":"orderedList","id":"o1"}]},
      {"type":"paragraph","lists":[{"kind":"orderedList","id":"o1"}],"marker":true,"content":[{"type":"text","text":"two"}]},
      {"type":"paragraph","lists":[{"kind":"orderedList","id":"o1"},{"kind":"bulletList","id":"b2"}],"marker":true,"content":[{"type":"text","text":"deep"}]}
    ]"""
    for (blocks in listOf(CarryNoteEditorTest.NOTE, nested)) {
      // Parsing and reprinting the input gives it the same compact form as the mapper's output, so
      // whitespace in the literal cannot cause a mismatch.
      assertEquals(JSONArray(blocks).toString(), CarryNoteBlockMapper.blocksFrom(noteText(blocks)).toString())
    }
    // The last block, a list item, ends in a terminator; the line after it is the mapper's own.
    assertEquals("a\nb\nh\n1. \n\uFFFC\n2. two\n\u2022 deep\n", noteText(nested).toString())
  }

  @Test
  fun marksJoinSplitAndSkipMarkersCodeAndTiles() {
    // The text is "• hello\n" followed by the code block's line. Only "hello", at offsets 2 to 7,
    // can take marks: the two-character marker and the code cannot.
    val text = noteText("[" + item("bulletList", "b1", "hello") + "," + block("codeBlock", "code", ""","id":"k1"""") + "]")
    assertEquals(listOf(listOf(2, 7)), CarryNoteBlockMapper.markableRanges(text, 0, text.length).map { it.toList() })

    // Two touching bold ranges, 2 to 4 and 4 to 7, end up as a single span.
    CarryNoteBlockMapper.setMark(text, 2, 4, "bold", true)
    CarryNoteBlockMapper.setMark(text, 4, 7, "bold", true)
    assertEquals(1, text.getSpans(0, text.length, CarryNoteMarkSpan::class.java).size)
    // Unbolding 3 to 5 cuts a hole in the span. Offsets 2 and 5 stay bold, while 3 and 4 lose it.
    CarryNoteBlockMapper.setMark(text, 3, 5, "bold", false)
    val bold = NoteMark.Simple("bold")
    assertEquals(listOf(true, false, false, true), (2..5).map { bold in CarryNoteBlockMapper.marksAt(text, it) })
    // normalized drops the repeated bold and puts bold ahead of italic.
    assertEquals(listOf(bold, NoteMark.Simple("italic")), CarryNoteBlockMapper.normalized(listOf(NoteMark.Simple("italic"), bold, bold)))
  }
}
