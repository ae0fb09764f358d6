/*
 * The composer field as JS drives it: mounted through CarryComposerFieldPackage, typed into
 * through its input connection, driven by its commands and props; its events as they reach JS.
 */
package com.dorvovik.carry.composer

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.net.Uri
import android.text.InputType
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.test.platform.app.InstrumentationRegistry
import com.dorvovik.carry.ReactTestHost
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/**
 * Properties and init blocks run in source order: touch mode is set before the host starts the
 * activity, and the Choreographer is paused only once the host exists.
 */
@RunWith(RobolectricTestRunner::class)
class CarryComposerFieldTest {
  init {
    // A phone's window is in touch mode once a finger has been on it.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
  }

  private val js = ReactTestHost(CarryComposerFieldPackage())

  init {
    // Frames 16 ms apart, only as the clock moves on.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
  }

  /**
   * The trailing 16 ms gives the freshly mounted field one frame to lay out and report its size.
   */
  private fun mount(props: Map<String, Any?> = emptyMap()): CarryComposerFieldView {
    val field = js.mount("CarryComposerField", props) as CarryComposerFieldView
    frames(16)
    return field
  }

  /**
   * Moves the paused clock on by ms, running every task and frame that falls due along the way.
   */
  private fun frames(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

  @Test
  fun typingSendsTheTextAndTheSelection() {
    val field = mount()
    js.command(field, "focus")
    // commitText with cursor position 1 leaves the caret after the text, so both ends of the
    // selection are 2; event numbers come back as Double.
    field.onCreateInputConnection(EditorInfo())!!.commitText("Hi", 1)
    js.idle()

    assertEquals(mapOf("text" to "Hi", "start" to 2.0, "end" to 2.0), js.viewEvents("topFieldChange").last())
    assertEquals(mapOf("start" to 2.0, "end" to 2.0), js.viewEvents("topFieldSelection").last())
  }

  @Test
  fun enterSubmitsAndInsertsNoNewline() {
    val field = mount()
    js.command(field, "focus")
    val input = field.onCreateInputConnection(EditorInfo())!!
    input.commitText("Hi", 1)
    // The IME's newline arrives as committed text, yet the field keeps only "Hi".
    input.commitText("\n", 1)
    field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    js.idle()

    assertEquals("Hi", field.text.toString())
    // one from the IME's newline, one from the hardware key (its key-up sends nothing)
    assertEquals(listOf(mapOf("text" to "Hi"), mapOf("text" to "Hi")), js.viewEvents("topFieldSubmit"))
  }

  @Test
  fun focusAndBlurCommandsMoveFocusAndSayIt() {
    val field = mount()
    // The write arguments are text, rev and a selection range; -1, -1 stands in place of a range
    // here.
    js.command(field, "write", "draft", 1, -1, -1)
    js.command(field, "focus")
    assertTrue(field.isFocused)
    assertEquals(1, js.viewEvents("topFieldFocus").size)

    js.command(field, "blur")
    assertEquals(false, field.isFocused)
    // The blur event carries the text written before focus.
    assertEquals(listOf(mapOf("text" to "draft")), js.viewEvents("topFieldBlur"))
  }

  @Test
  fun presentWriteAndReplaceRangeSetTheTextSilentlyAndSeedsNeverGoBack() {
    val field = mount()
    // The color goes over as a double, as JS numbers do; as a Long it stays positive, while the
    // field reports it as the signed Int 0xFF336699.toInt().
    js.command(field, "present", "hello world", 3, 0xFF336699L.toDouble(), "characters", false)
    assertEquals("hello world", field.text.toString())
    assertEquals(0xFF336699.toInt(), field.currentTextColor)
    assertTrue(field.inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS != 0)

    // Rev 4, selecting characters 1 to 2.
    js.command(field, "write", "abc", 4, 1, 2)
    assertEquals("abc" to (1 to 2), field.text.toString() to (field.selectionStart to field.selectionEnd))

    // Replaces characters 0 to 1 with "XY" under rev 5, the rev the seeds below are measured
    // against, so r 5 is stale and r 6 newer; the caret lands at 2, after "XY".
    js.command(field, "replaceRange", 0, 1, "XY", -1, 5)
    assertEquals("XYbc" to 2, field.text.toString() to field.selectionStart)

    // a seed no newer than the last command's rev is old news
    js.update(field, mapOf("seed" to """{"t":"stale","r":5}"""))
    assertEquals("XYbc", field.text.toString())
    js.update(field, mapOf("seed" to """{"t":"fresh","r":6}"""))
    assertEquals("fresh", field.text.toString())

    // None of the commands or seeds above raised a change event.
    assertTrue(js.viewEvents("topFieldChange").isEmpty())
  }

  @Test
  fun theFieldGrowsToMaxLinesAndRestsOnOneLine() {
    // Lines are 20 tall with 15 of padding above and below, so one line gives 50, and two lines at
    // most give 70 however many there are.
    val field = mount(mapOf("maxLines" to 2, "restLine" to true))
    js.command(field, "write", "Hi", 1, -1, -1)
    assertEquals(mapOf("height" to 50.0, "lines" to 1.0, "fitsInline" to true), js.viewEvents("topFieldSize").last())

    // Robolectric's legacy text layout measures text unlike a phone, so the lines come from breaks.
    js.command(field, "write", "one\ntwo\nthree\nfour", 2, -1, -1)
    // four lines, the height capped at two lines of 20 and the 15 + 15 padding
    assertEquals(mapOf("height" to 70.0, "lines" to 4.0, "fitsInline" to true), js.viewEvents("topFieldSize").last())

    // unfocused, only the first line shows, with an ellipsis
    assertEquals("one\u2026", field.restLineDrawn())
    js.command(field, "focus")
    assertNull(field.restLineDrawn())
  }

  @Test
  fun aNewPlaceholderRollsItsTailAndCrossFadesWithReduceMotion() {
    val field = mount(mapOf("placeholder" to "Add a task", "placeholderRoll" to 1, "placeholderStay" to 6))
    // The shared prefix "Add a " has six characters, matching placeholderStay, so it stands while
    // "task" leaves and "note" comes in from 20 below.
    js.update(field, mapOf("placeholder" to "Add a note"))
    val rolling = field.rollDrawn()!!
    assertEquals("Add a ", rolling.standing)
    assertEquals(listOf(CarryComposerPlaceholderRoll.Drawn("task", 0f, 1f)), rolling.leaving)
    assertEquals(CarryComposerPlaceholderRoll.Drawn("note", 20f, 1f), rolling.coming)
    // While the roll runs the hint stays empty, so only the roll is drawn; the new hint is set
    // once it ends.
    assertEquals("", field.hint.toString())
    frames(1000)
    assertNull(field.rollDrawn())
    assertEquals("Add a note", field.hint.toString())

    js.update(field, mapOf("placeholder" to "Add a date", "reduceMotion" to true))
    val fading = field.rollDrawn()!!
    assertEquals(listOf(CarryComposerPlaceholderRoll.Drawn("note", 0f, 1f)), fading.leaving)
    // With reduceMotion the new tail starts in place at alpha 0 and fades in rather than
    // travelling, and 200 ms is enough to finish.
    assertEquals(CarryComposerPlaceholderRoll.Drawn("date", 0f, 0f), fading.coming)
    frames(200)
    assertEquals("Add a date", field.hint.toString())
  }

  @Test
  fun aPasteStaysPlainTextAndReportsMediaOnlyWhenAccepted() {
    val field = mount(mapOf("acceptsMedia" to true))
    val clipboard = field.context.getSystemService(ClipboardManager::class.java)
    clipboard.setPrimaryClip(ClipData.newHtmlText("t", "bold", "<b>bold</b>"))
    // The HTML clip is pasted as plain text, so no bold spans survive.
    field.onTextContextMenuItem(android.R.id.paste)
    assertEquals("bold", field.text.toString())
    assertEquals(0, field.text!!.getSpans(0, 4, StyleSpan::class.java).size)

    val mixed = ClipData(ClipDescription("m", arrayOf("text/plain", "image/png")), ClipData.Item(" and"))
    mixed.addItem(ClipData.Item(Uri.parse("content://media/7")))
    clipboard.setPrimaryClip(mixed)
    field.onTextContextMenuItem(android.R.id.paste)
    assertEquals("bold and", field.text.toString())
    // The mixed clip's text is inserted and its one image is reported; suppressedText false says
    // the text was kept.
    assertEquals(listOf(mapOf("itemCount" to 1.0, "suppressedText" to false)), js.viewEvents("topFieldPasteMedia"))

    js.update(field, mapOf("acceptsMedia" to false))
    // With media no longer accepted the same clip pastes only its text again, and no second media
    // event is raised.
    field.onTextContextMenuItem(android.R.id.paste)
    assertEquals("bold and and", field.text.toString())
    assertEquals(1, js.viewEvents("topFieldPasteMedia").size)
  }
}
