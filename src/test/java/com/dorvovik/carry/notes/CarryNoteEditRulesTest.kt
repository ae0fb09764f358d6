/*
 * These tests check the editing rules on text that noteText builds. Each call names an offset
 * range and the text to put there, or a caret, or an attachment. It returns the resulting blocks
 * and caret line, or null when nothing changes. The expected blocks are written with the same
 * block and item helpers the mapper tests use.
 */
package com.dorvovik.carry.notes

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editing rules over text the mapper built: the blocks each edit leaves, and where the caret goes. */
@RunWith(RobolectricTestRunner::class)
class CarryNoteEditRulesTest {
  /**
   * Joining the block strings and reprinting them as a JSONArray gives the same compact form as
   * blocks.toString().
   */
  private fun doc(vararg blocks: String) = JSONArray("[" + blocks.joinToString(",") + "]").toString()

  @Test
  fun returnInAListContinuesTheItemAndOnAnEmptyItemLiftsItOneLevel() {
    val milk = noteText(doc(item("checkList", "c1", "milk", checked = true)))
    val split = CarryNoteEditRules.editReplacing(6, 6, "\n", milk, 6, 6, null)!!
    assertEquals(doc(item("checkList", "c1", "milk", true), item("checkList", "c1", "", false)), split.blocks.toString())
    assertEquals(1, split.caretLine)

    // The text is "• a\n• \n". Offset 6 is the end of the empty nested item, and return lifts that
    // item from two lists to one.
    val nested = noteText(doc(item("bulletList", "b1", "a"),
      block("paragraph", "", ""","lists":[{"kind":"bulletList","id":"b1"},{"kind":"bulletList","id":"b2"}],"marker":true""")))
    val lifted = CarryNoteEditRules.editReplacing(6, 6, "\n", nested, 6, 6, null)!!
    assertEquals(doc(item("bulletList", "b1", "a"), item("bulletList", "b1", "")), lifted.blocks.toString())
    // Return on an empty item that belongs to a single list takes it out of the list, leaving an
    // empty paragraph.
    val out = CarryNoteEditRules.editReplacing(2, 2, "\n", noteText(doc(item("orderedList", "o1", ""))), 2, 2, null)!!
    assertEquals(doc(block("paragraph", "")), out.blocks.toString())
  }

  @Test
  fun backspaceInAMarkerLiftsTheItemAndCaretsCountPastMarkers() {
    val socks = noteText(doc(item("bulletList", "b1", "socks"), block("paragraph", "next")))
    // Deleting offset 1, the marker's space in "• socks", turns the item into a plain paragraph
    // and leaves the next block alone.
    val lifted = CarryNoteEditRules.editReplacing(1, 2, "", socks, 2, 2, null)!!
    assertEquals(doc(block("paragraph", "socks"), block("paragraph", "next")), lifted.blocks.toString())
    assertEquals(2 + 3, CarryNoteEditRules.caretForLine(0, 3, socks))
    assertEquals(socks.length, CarryNoteEditRules.caretForLine(1, 99, socks))
  }

  @Test
  fun returnOnABlankCodeTailLeavesTheBlockAndBackspaceAtTheStartMakesCodePlain() {
    // The content "a\n\n" renders as "a\n\n\n", the block's lines followed by one terminator.
    val code = noteText(doc(block("codeBlock", "a\\n\\n", ""","id":"k1"""")))
    assertEquals("a\n\n\n", code.toString())
    val left = CarryNoteEditRules.editReplacing(3, 3, "\n", code, 3, 3, null)!!
    assertEquals(doc(block("codeBlock", "a", ""","id":"k1""""), block("paragraph", "")), left.blocks.toString())
    assertEquals(1, left.caretLine)

    val plain = CarryNoteEditRules.editForBackspaceAtStart(noteText(doc(block("codeBlock", "x", ""","id":"k1""""))), null)!!
    assertEquals(doc(block("paragraph", "x")), plain.blocks.toString())
  }

  @Test
  fun returnAtAHeadingsEndOpensAParagraphAndOnAnEmptyQuoteLineSplitsTheQuote() {
    // Return at the end of "Title" keeps the heading and adds a plain paragraph after it, not a
    // second heading.
    val heading = CarryNoteEditRules.editReplacing(5, 5, "\n", noteText(doc(block("heading", "Title", ""","level":2"""))), 5, 5, null)!!
    assertEquals(doc(block("heading", "Title", ""","level":2"""), block("paragraph", "")), heading.blocks.toString())

    val quoted = noteText(doc(block("paragraph", "a", ""","quote":"q1""""), block("paragraph", "", ""","quote":"q1""""),
      block("paragraph", "b", ""","quote":"q1"""")))
    // Return on the empty middle line of quote q1 (offset 2 in "a\n\nb\n") leaves the first block
    // in q1. The next two blocks share a new quote id.
    val split = CarryNoteEditRules.editReplacing(2, 2, "\n", quoted, 2, 2, null)!!.blocks
    assertEquals("q1", split.getJSONObject(0).getString("quote"))
    assertEquals(split.getJSONObject(1).getString("quote"), split.getJSONObject(2).getString("quote"))
    assertNotEquals("q1", split.getJSONObject(1).getString("quote"))
  }

  @Test
  fun checksToggleOnlyOnTheirMarker() {
    val milk = noteText(doc(item("checkList", "c1", "milk", checked = false)))
    // Offset 1 falls inside the "☐ " marker, so the check flips. Offset 3 falls inside "milk",
    // which gives null.
    assertEquals(doc(item("checkList", "c1", "milk", true)), CarryNoteEditRules.editTogglingCheckAt(1, milk)!!.blocks.toString())
    assertNull(CarryNoteEditRules.editTogglingCheckAt(3, milk))
  }

  @Test
  fun attachmentsLandAfterACheckListAndGoByIdEverywhere() {
    val list = noteText(doc(item("checkList", "c1", "a", false), item("checkList", "c1", "b", false)))
    val image = """{"type":"image","attachmentId":"i1"}"""
    val inserted = CarryNoteEditRules.editInsertingAttachment(org.json.JSONObject(image), list, 3)!!
    assertEquals(doc(item("checkList", "c1", "a", false), item("checkList", "c1", "b", false), image, block("paragraph", "")),
      inserted.blocks.toString())
    assertEquals(3, inserted.caretLine)

    val twice = noteText(doc(block("paragraph", "x"), image, image, block("paragraph", "")))
    // Removing by id takes out both copies of i1, and an unknown id gives null.
    assertEquals(doc(block("paragraph", "x"), block("paragraph", "")),
      CarryNoteEditRules.editRemovingAttachment("i1", twice, 0)!!.blocks.toString())
    assertNull(CarryNoteEditRules.editRemovingAttachment("other", twice, 0))
  }
}
