/*
 * These tests check the note editor view as JS sees it: props mount it, commands act on it, and it
 * reports back through the events the host records. The tests type through an InputConnection,
 * dispatch taps and pastes, and read the blocks of the latest topEditIntent through lastEdit.
 */
package com.dorvovik.carry.notes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import com.dorvovik.carry.ReactTestHost
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The note editor as JS drives it: mounted through its package, fed blocks, typed into, commanded. */
@RunWith(RobolectricTestRunner::class)
class CarryNoteEditorTest {
  private val host = ReactTestHost(CarryNoteEditorPackage())

  /**
   * CarryNoteImages keeps its decodeHere setting and stored pictures between tests, so each test
   * ends by resetting both.
   */
  @After
  fun forgetPictures() {
    CarryNoteImages.decodeHere = false
    CarryNoteImages.forget()
  }

  /**
   * The mount passes editable true by default. Kotlin's mapOf keeps the last value given for a
   * key, so a caller's "editable" to false replaces it.
   */
  private fun mount(blocks: String, vararg props: Pair<String, Any?>) =
    host.mount("CarryNoteEditor", mapOf("blocksJson" to blocks, "editable" to true, *props)) as CarryNoteEditorView

  /** The blocks of the last onEditIntent, as JSON. */
  private fun lastEdit(): JSONArray = JSONArray(host.viewEvents("topEditIntent").last()["blocksJson"] as String)

  /**
   * The text goes into the JSON as it stands, so it must contain no quotes or backslashes.
   */
  private fun paragraph(text: String) = """[{"type":"paragraph","content":[{"type":"text","text":"$text"}]}]"""

  /**
   * The view takes focus and the caret before the connection is made, so typed text lands at that
   * caret.
   */
  private fun keyboard(view: CarryNoteEditorView, caret: Int): InputConnection {
    view.requestFocus()
    view.setSelection(caret)
    return view.onCreateInputConnection(EditorInfo())!!
  }

  /**
   * The tap is a DOWN and an UP at the same point 50 ms apart. Idling afterward lets any work the
   * tap posted run.
   */
  private fun tap(view: CarryNoteEditorView, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    host.idle()
  }

  @Test
  fun blocksRenderAsStyledLinesWithTilesAndReportTheirHeight() {
    val view = mount(NOTE, "editable" to false)

    val text = view.text!!
    // Both tiles render as U+FFFC, and the check item shows ☑ because it is checked. The empty
    // final paragraph adds the trailing newline.
    assertEquals("Trip\nPack light see map\n\u2022 socks\n\u2611 tickets\nlet a = 1\nlet b = 2\n\uFFFC\n\uFFFC\n", text.toString())
    val body = CarryNoteBlockMapper.bodyType(CarryNoteLook(view.context, 17f, 1f, 0, 0)).size
    val heading = text.getSpans(0, 4, CarryNoteTypeSpan::class.java).single()
    assertTrue(heading.size > body)
    // "Trip\n" and "Pack " fill offsets 0 to 9, so offset 10 starts the bold "light". " see "
    // fills 15 to 19, and the link "map" starts at 20.
    assertEquals(listOf(NoteMark.Simple("bold")), CarryNoteBlockMapper.marksAt(text, 10))
    assertEquals(listOf(NoteMark.Link("https://example.com/map")), CarryNoteBlockMapper.marksAt(text, 20))
    val code = text.indexOf("let a")
    // The code range covers "let a = 1\nlet b = 2", which is 9 + 1 + 9 = 19 characters.
    assertEquals(listOf(code, code + 19), CarryNoteBlockMapper.codeBlockRanges(text).single().toList())
    val tiles = view.tileProbe()
    assertEquals(setOf("img1", "f1"), tiles.keys)
    // The file chip's tile starts at or below the bottom of the image's tile.
    assertTrue(tiles.getValue("f1").top >= tiles.getValue("img1").bottom)
    val height = host.viewEvents("topContentSizeChange").last()["height"] as Double
    // The height reported to JS matches the drawn height to within half a unit.
    assertEquals(view.drawnHeightProbe().toDouble(), height, 0.5)
  }

  @Test
  fun blocksFromJsWhileTypingAreSplicedInAroundTheCaret() {
    val view = mount(NOTE)
    host.command(view, "focus")
    view.setSelection(2)
    val heading = view.text!!.getSpans(0, 4, CarryNoteLineSpan::class.java).single()
    val restarts = view.inputRestartsProbe()

    // New blocks arrive while the view holds focus and its caret sits at 2.
    host.update(view, mapOf("blocksJson" to NOTE.replace("socks", "shoes")))

    assertTrue(view.text.toString().contains("\u2022 shoes\n"))
    // The heading's line span is the same object after the update, so the text around the caret
    // was not rebuilt. The input connection restarts exactly once.
    assertSame(heading, view.text!!.getSpans(0, 4, CarryNoteLineSpan::class.java).single())
    assertEquals(2, view.selectionStart)
    assertEquals(restarts + 1, view.inputRestartsProbe())
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun aPictureDecodesFromAFileUriIntoItsTile() {
    val file = File.createTempFile("picture", ".png")
    // An 80 × 40 PNG is saved to a file, and its file URI is handed to the view as img1's
    // attachment.
    file.outputStream().use { Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Uri.fromFile(file).toString()
    CarryNoteImages.decodeHere = true

    val view = mount(
      """[{"type":"image","attachmentId":"img1"}]""",
      "attachmentUrisJson" to JSONObject().put("img1", uri).toString(),
    )
    // Running 100 ms of the main looper lets the decode finish and reach the tile.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    val tile = CarryNoteBlockMapper.tilesIn(view.text!!).single().span
    // The tile takes the picture's 2:1 shape, so its height is half its width.
    assertEquals(tile.width / 2, tile.height)
    assertNotNull(CarryNoteImages.bitmapFor(uri, tile.width, tile.height))
    assertFalse(tile.loading)
  }

  @Test
  fun typingShortcutsStartListsAndCodeAndReturnAndBackspaceFollowThem() {
    val list = mount(paragraph("-"))
    val keys = keyboard(list, 1)
    // Typing a space after "-" turns the paragraph into a bullet item.
    keys.commitText(" ", 1)
    assertEquals("bulletList", lastEdit().getJSONObject(0).getJSONArray("lists").getJSONObject(0).getString("kind"))
    keys.commitText("socks", 1)
    // Return after "socks" adds an empty item, and a second return turns that empty item back into
    // a plain empty paragraph.
    keys.commitText("\n", 1)
    assertEquals("\u2022 socks\n\u2022 \n", list.text.toString())
    assertEquals(2, lastEdit().length())
    keys.commitText("\n", 1)
    assertEquals(JSONObject("""{"type":"paragraph","content":[]}""").toString(), lastEdit().getJSONObject(1).toString())

    val numbered = mount(paragraph("1."))
    keyboard(numbered, 2).apply {
      commitText(" ", 1)
      assertEquals("1. \n", numbered.text.toString())
      // Deleting the space right after "1. " turns into a list undoes the shortcut, leaving the
      // literal text "1. " in a paragraph.
      deleteSurroundingText(1, 0)
    }
    assertEquals(JSONArray(paragraph("1. ")).toString(), lastEdit().toString())

    val check = mount(paragraph("[ ]"))
    keyboard(check, 3).commitText(" ", 1)
    assertEquals(false, lastEdit().getJSONObject(0).getBoolean("checked"))

    val code = mount(paragraph("```"))
    keyboard(code, 3).commitText(" ", 1)
    assertEquals("codeBlock", lastEdit().getJSONObject(0).getString("type"))
  }

  @Test
  fun markAndLinkCommandsEditTheSelectionAndReportIt() {
    val view = mount(paragraph("hello world"))
    view.setSelection(0, 5)
    // Bold covers "hello", and the link covers "world". The space between them stays a plain run,
    // which puts the link in run 2.
    host.command(view, "toggleMark", "bold")
    view.setSelection(6, 11)
    host.command(view, "setLink", "https://example.com")

    val runs = lastEdit().getJSONObject(0).getJSONArray("content")
    assertEquals("""{"type":"text","text":"hello","marks":["bold"]}""", runs.getJSONObject(0).toString())
    assertEquals("https://example.com", runs.getJSONObject(2).getJSONArray("marks").getJSONObject(0).getString("href"))
    view.setSelection(2)
    // With the caret at 2, inside "hello", the selection event reports bold as the active mark.
    assertEquals("bold", host.viewEvents("topSelectionChange").last()["activeMarks"])
  }

  @Test
  fun codeBlockAndAttachmentCommandsGoThroughTheRules() {
    val view = mount(paragraph("note"))
    view.setSelection(2)
    // The first toggle makes the caret's paragraph a code block, and the second turns it back into
    // a paragraph.
    host.command(view, "toggleCodeBlock")
    assertEquals("codeBlock", lastEdit().getJSONObject(0).getString("type"))
    host.command(view, "toggleCodeBlock")
    assertEquals("paragraph", lastEdit().getJSONObject(0).getString("type"))

    host.command(view, "insertImage", "img1")
    // The file chip's arguments are its id, name, size in bytes and MIME type. Both attachments
    // land after the paragraph, and an empty paragraph follows them.
    host.command(view, "insertFileChip", "f1", "plan.pdf", 2048, "application/pdf")
    val inserted = lastEdit()
    assertEquals(listOf("paragraph", "image", "fileChip", "paragraph"), (0 until inserted.length()).map { inserted.getJSONObject(it).getString("type") })
    assertEquals("plan.pdf", inserted.getJSONObject(2).getString("fileName"))
    assertEquals(setOf("img1", "f1"), CarryNoteBlockMapper.tilesIn(view.text!!).map { it.span.attachment.attachmentId }.toSet())

    // Removal by id takes out the image block and leaves the file chip.
    host.command(view, "removeAttachmentBlock", "img1")
    assertEquals(listOf("paragraph", "fileChip", "paragraph"), lastEdit().let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("type") } })
  }

  @Test
  fun focusCommandsMoveFocusAndReportIt() {
    val view = mount(paragraph("hello"))
    // The window is put into touch mode before the focus commands.
    view.rootView.viewRootImpl.touchModeChanged(true)
    host.command(view, "focus")
    assertTrue(view.isFocused)
    host.command(view, "blur")
    assertFalse(view.isFocused)
    host.command(view, "focusAtEnd")
    assertTrue(view.isFocused)
    // focusAtEnd places the caret at 5, the length of "hello". Each focus change is reported in
    // order.
    assertEquals(5, view.selectionStart)
    assertEquals(listOf("topEditorFocus", "topEditorBlur", "topEditorFocus"),
      host.events.map { it.first }.filter { it == "topEditorFocus" || it == "topEditorBlur" })
  }

  @Test
  fun pasteKeepsTextDropsMediaAndRecoversTheClipboardText() {
    val view = mount(paragraph("ab"))
    view.setSelection(1)
    val media = ClipData("shot", arrayOf("image/png"), ClipData.Item(Uri.parse("file:///shot.png")))
    // The clipboard item is only an image URI. The paste is refused, and one media event says the
    // item's text was held back.
    ViewCompat.performReceiveContent(view, ContentInfoCompat.Builder(media, ContentInfoCompat.SOURCE_CLIPBOARD).build())
    assertEquals(mapOf("itemCount" to 1.0, "suppressedText" to true), host.viewEvents("topPasteMedia").single())
    assertEquals("ab", view.text.toString())

    val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("words", "XY"))
    // recoverSuppressedPaste reads plain text from the clipboard and inserts it at caret 1, which
    // gives "aXYb".
    host.command(view, "recoverSuppressedPaste")
    assertEquals(JSONArray(paragraph("aXYb")).toString(), lastEdit().toString())
  }

  @Test
  fun tapsOnATileAndACheckMarkerAreHandled() {
    val view = mount(
      """[{"type":"paragraph","lists":[{"kind":"checkList","id":"c1"}],"marker":true,"checked":false,"content":[{"type":"text","text":"milk"}]},
        {"type":"image","attachmentId":"img1"},{"type":"paragraph","content":[]}]""",
    )
    val laid = view.layout
    // The marker's middle: the first two characters.
    tap(view, view.compoundPaddingLeft + laid.getPrimaryHorizontal(2) / 2, view.extendedPaddingTop + laid.getLineTop(0) + 2f)
    assertEquals(true, lastEdit().getJSONObject(0).getBoolean("checked"))

    val box = view.tileProbe().getValue("img1")
    // A tap on the tile's center reports its id, its kind and its width. The width is given in
    // density-independent units, pixels divided by density.
    tap(view, box.centerX(), box.centerY())
    val said = host.viewEvents("topAttachmentTap").single()
    assertEquals("img1", said["attachmentId"])
    assertEquals("image", said["kind"])
    assertEquals(box.width().toDouble() / view.resources.displayMetrics.density, said["width"] as Double, 0.01)
  }

  /**
   * NOTE includes each block type the editor renders. The mapper test reuses it for the round
   * trip.
   */
  companion object {
    val NOTE = """[
      {"type":"heading","level":1,"content":[{"type":"text","text":"Trip"}]},
      {"type":"paragraph","content":[{"type":"text","text":"Pack "},{"type":"text","text":"light","marks":["bold"]},{"type":"text","text":" see "},{"type":"text","text":"map","marks":[{"href":"https://example.com/map"}]}]},
      {"type":"paragraph","lists":[{"kind":"bulletList","id":"b1"}],"marker":true,"content":[{"type":"text","text":"socks"}]},
      {"type":"paragraph","lists":[{"kind":"checkList","id":"c1"}],"marker":true,"checked":true,"content":[{"type":"text","text":"tickets"}]},
      {"type":"codeBlock","id":"k1","content":[{"type":"text","text":"let a = 1\nlet b = 2"}]},
      {"type":"image","attachmentId":"img1"},
      {"type":"fileChip","attachmentId":"f1","fileName":"plan.pdf","fileSize":2048,"fileMime":"application/pdf"},
      {"type":"paragraph","content":[]}
    ]"""
  }
}
