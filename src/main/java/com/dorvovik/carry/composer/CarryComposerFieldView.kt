/*
 * Builds an editable React Native text field whose lines, and the placeholder's lines, are all
 * forced to one fixed height by a shared line-height span. It turns typing, selection, focus,
 * Enter and clipboard media into named events. Setters stage prop changes, and commit then applies
 * a staged placeholder change (possibly animated by the placeholder roll) and a staged seed before
 * reporting size. Programmatic writes raise the applying flag so the text watcher, selection
 * callback and newline filter stay silent, while user edits flow through the watcher: scrub, span
 * repair, change event, size event. Sizes come from StaticLayouts built with the view's own paint
 * and break settings, and each size or selection report is remembered only once it has been
 * delivered.
 */
package com.dorvovik.carry.composer

import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LineHeightSpan
import android.text.style.MetricAffectingSpan
import android.text.style.ParagraphStyle
import android.text.style.UpdateLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.dorvovik.carry.CarryUserType
import kotlin.math.ceil
import kotlin.math.floor
import org.json.JSONException
import org.json.JSONObject

/**
 * React Native composer text field. Reports text, selection, focus, blur,
 * submit, size and pasted-media events, keeps every line at a fixed
 * line-box height, can roll between placeholder phrases, and while
 * unfocused can draw only its first line, ellipsized.
 *
 * The line and size arithmetic lives in [CarryComposerFieldGeometry].
 */
internal class CarryComposerFieldView(context: Context) : AppCompatEditText(context) {

  /**
   * Screen density; it multiplies dp values in the geometry calls and in the inline-width check.
   */
  private val density = resources.displayMetrics.density
  /**
   * Null when the service lookup gives nothing of this type; every keyboard call is skipped then.
   */
  private val inputMethods = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

  /**
   * Field font scale as returned by the geometry helper's fieldFontScale; setFontScale ignores
   * changes smaller than 0.001.
   */
  private var scale = 1f
  /**
   * True while the input type carries character capitalization; it is compared with the requested
   * mode so the input type is rebuilt only on a real switch.
   */
  private var capitals = false
  /**
   * Maximum visible lines, used for height capping and bottom padding; setFieldMaxLines maps 0 or
   * a negative count to 4.
   */
  private var capLines = CarryComposerFieldGeometry.fieldMaxLines
  /** The placeholder phrase; the hint shows it ellipsized. */
  private var placeholderText = ""
  private var reduceMotion = false
  private var acceptsMedia = false
  /**
   * False until the first commit, so the very first placeholder change reaches changePlaceholder
   * with a roll of 0 and swaps instantly.
   */
  private var committed = false
  /**
   * Set when sentences is requested while focused and characters is active; focusField and losing
   * focus consume it by applying sentences.
   */
  private var sentencesOwed = false
  /**
   * Raised around programmatic text and input-type changes; while set, the watcher stops after
   * ending a roll, and the selection callback and newline filter do nothing.
   */
  private var applying = false
  /**
   * Stays false through init, so the initial empty write and span setup emit no events.
   */
  private var ready = false
  /** While false the field takes no focus, touches or pastes. */
  private var unlocked = true
  /**
   * Rest line: while unfocused, draw the field's FIRST line only,
   * ellipsized at the field's content width. Focus restores the
   * multiline editor untouched.
   */
  private var restLine = false
  /** Highest revision seen; seeds at or below it are ignored. */
  private var lastRev = 0

  /** Height the field wants, capped at the maximum line count. */
  var fieldHeight = 0f
    private set
  /**
   * Line count from the last measureField; never below the layout's own line count.
   */
  var fieldLines = 1
    private set
  /** Whether the text (or the placeholder when empty) lays out on one
   *  line at [inlineWidthDp]. */
  var fieldFitsInline = true
    private set
  /**
   * 0 means the inline check is off and fieldFitsInline stays true.
   */
  private var inlineWidthDp = 0f

  /** Also receives every event sent to React Native. */
  var overheard: ((String, Map<String, Any>) -> Unit)? = null

  /**
   * One span object covers the whole text; its height is changed in place and the span is re-set
   * on the text so layout picks up the change.
   */
  private val lineBox = LineBox(CarryComposerFieldGeometry.lineBoxPixels(density, 1f))
  /** The placeholder's own line box. */
  private val hintLineBox = LineBox(lineBox.height)

  /**
   * The first callback builds each phrase's layout with only part of it inked, the second redraws
   * per frame, and on landing the hint is restored and the view redrawn.
   */
  private val roll = CarryComposerPlaceholderRoll(
    { phrase, start, end -> inkedHint(phrase, start, end) },
    { invalidate() },
  ).apply { onLanded = { refreshHint(); invalidate() } }

  /**
   * Starts null so the first refreshHint always sets a hint, even an empty one.
   */
  private var shownHint: String? = null

  private val watcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
      if (!ready) return
      // This runs before the applying check, so programmatic writes also end a roll, and the
      // animated placeholder never draws under real text.
      if (s.isNotEmpty() && roll.isRolling) endRoll()
      // Programmatic writes stop here: they send no change event, and their callers report size
      // themselves.
      if (applying) return
      // Scrubbing spares the line box; afterwards ensureLineBox re-covers 0..length in case the
      // edit left the span off or short.
      scrub(s)
      ensureLineBox()
      sayChange(s)
      saySize(force = false)
    }
  }

  init {
    setBackground(null)
    setIncludeFontPadding(false) // the line box must set the line height alone
    gravity = Gravity.START or Gravity.TOP
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    overScrollMode = OVER_SCROLL_NEVER
    isSaveEnabled = false
    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    typeface = CarryUserType.typeface(context)
    letterSpacing = -0.0067f
    // Sentence capitalization to start, matching capitals being false.
    inputType = inputTypeFor(capitalsMode = false)
    imeOptions = EditorInfo.IME_ACTION_DONE
    // Sets the text size, line box height, padding and hint for scale 1; this runs before ready,
    // so nothing is reported.
    applyType()

    // submit keys out — never a newline into the text
    filters = arrayOf(InputFilter { source, start, end, _, _, _ -> filterReturn(source, start, end) })
    addTextChangedListener(watcher)
    setOnEditorActionListener { _, _, event ->
      // IME action and hardware Enter submit; the field keeps focus.
      if (event == null || event.action == KeyEvent.ACTION_DOWN) saySubmit()
      true
    }
    listenForContent()
    // The initial write attaches the line box to the empty text and puts the caret at 0.
    writeField("", ink = null, start = -1, end = -1)
    ready = true
  }

  private fun applyType() {
    // A running roll was laid out at the old size, so it stops before the size changes.
    roll.stop()
    setTextSize(TypedValue.COMPLEX_UNIT_PX, CarryComposerFieldGeometry.fontPixels(density, scale).toFloat())
    val lineBoxPixels = CarryComposerFieldGeometry.lineBoxPixels(density, scale)
    // Only a real height change re-sets the span on the editable; the hint's line box takes the
    // same height.
    if (lineBoxPixels != lineBox.height) {
      lineBox.height = lineBoxPixels
      hintLineBox.height = lineBoxPixels
      editableText?.let { it.setSpan(lineBox, 0, it.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE) }
    }
    applyPadding()
    refreshHint()
  }

  private fun applyPadding() {
    val padding = CarryComposerFieldGeometry.paddingPixels(density)
    // Bottom padding depends on the current height, the scale and the line cap, so it is
    // recomputed on size and cap changes; left and right padding are always 0.
    val bottomPadding = CarryComposerFieldGeometry.bottomPaddingPixels(height, density, scale, capLines)
    if (paddingLeft == 0 && paddingRight == 0 && paddingTop == padding && paddingBottom == bottomPadding) return
    setPadding(0, padding, 0, bottomPadding)
  }

  /** Shows the ellipsized placeholder as the hint; empty while rolling. */
  private fun refreshHint() {
    // While a roll is in flight the hint is blank, so only the roll's drawing shows.
    val phrase = if (roll.isRolling) "" else ellipsized(placeholderText).text
    if (phrase == shownHint) return
    shownHint = phrase
    val spanned = SpannableString(phrase)
    spanned.setSpan(hintLineBox, 0, spanned.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    setHint(spanned)
  }

  /** Ellipsizes to the content width; [Ellipsized.cut] is where the cut
   *  starts, or -1 when nothing was cut. */
  private fun ellipsized(whole: String): Ellipsized {
    // Content width inside the compound paddings; before the first layout it is 0 or less and the
    // phrase is returned whole.
    val available = width - compoundPaddingLeft - compoundPaddingRight
    if (available > 0 && whole.isNotEmpty()) {
      var cut = -1
      // The callback reports the replaced range of the original text; a non-empty range means the
      // ellipsis replaced the characters from start on.
      val shown = TextUtils.ellipsize(whole, paint, available.toFloat(), TextUtils.TruncateAt.END, false) { start, end ->
        if (end > start) cut = start
      }
      return Ellipsized(shown.toString(), cut)
    }
    return Ellipsized(whole, -1)
  }

  /** Lays out the ellipsized phrase with only [start]..[end] visible. */
  private fun inkedHint(whole: String, start: Int, end: Int): Layout {
    val ellipsized = ellipsized(whole)
    val text = ellipsized.text
    val from: Int
    val to: Int
    // Example: uncut text of length 10 with start 3 and end 20 inks 3..10.
    if (ellipsized.cut < 0) {
      from = start.coerceIn(0, text.length)
      to = end.coerceIn(from, text.length)
    } else {
      // With a cut at 7: start 2 and end 5 ink 2..5; start 4 and end 12 cross the cut and ink from
      // 4 to the end, ellipsis included; start 9 and end 12 give from 7 and to 7, so nothing is
      // inked.
      from = minOf(start, ellipsized.cut)
      // a range reaching past the cut keeps the ellipsis visible
      to = if (start <= ellipsized.cut && ellipsized.cut < end) text.length else minOf(end, ellipsized.cut)
    }
    val inked = SpannableString(text)
    inked.setSpan(hintLineBox, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    // Color 0 is fully transparent, so hidden characters keep their place and width in the layout
    // without showing.
    if (from > 0) inked.setSpan(ForegroundColorSpan(0), 0, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (to < text.length) inked.setSpan(ForegroundColorSpan(0), to, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // The layout width is at least 1, so the builder never gets 0.
    return layoutOf(inked, maxOf(1, width - compoundPaddingLeft - compoundPaddingRight))
  }

  private fun changePlaceholder(old: String, rolled: Int) {
    // Animating needs an empty field, an attached view and a known width; otherwise any roll stops
    // and the hint simply swaps.
    if (rolled != 0 && length() == 0 && isAttachedToWindow && width > 0) {
      roll.roll(old, placeholderText, rolled, placeholderStay, hintLineBox.height.toFloat(), reduceMotion)
    } else {
      roll.stop()
    }
    refreshHint()
  }

  private fun endRoll() {
    roll.stop()
    refreshHint()
    invalidate()
  }

  fun setFontScale(fontScale: Float) {
    val fieldScale = CarryComposerFieldGeometry.fieldFontScale(fontScale)
    if (kotlin.math.abs(fieldScale - scale) < 0.001f) return
    scale = fieldScale
    applyType()
  }

  /** "characters" capitalizes every character; anything else sentences.
   *  While focused, switching back to sentences waits for the next
   *  focus or blur. */
  fun setCapitalize(mode: String?) {
    val wantCaps = mode == "characters"
    if (!wantCaps && isFocused) {
      // Owed only when capitals is on; if the field is already in sentences there is nothing to
      // switch back.
      sentencesOwed = capitals
      return
    }
    sentencesOwed = false
    if (wantCaps == capitals) return
    capitals = wantCaps
    // The selection is read before the input type changes so it can be restored afterwards,
    // clamped to the text length.
    val start = selectionStart
    val end = selectionEnd
    // changing the input type can reset the typeface and the selection
    applying = true
    try {
      val face = typeface
      inputType = inputTypeFor(wantCaps)
      typeface = face
      if (start >= 0 && end >= 0) {
        setSelection(start.coerceAtMost(length()), end.coerceAtMost(length()))
      }
    } finally {
      applying = false
    }
  }

  /** A locked field cannot take focus, clicks or the caret. */
  fun setUnlocked(value: Boolean) {
    if (value == unlocked) return
    unlocked = value
    isFocusable = value
    isFocusableInTouchMode = value
    isClickable = value
    isLongClickable = value
    isCursorVisible = value
    // Locking a focused field also drops its focus and keyboard.
    if (!value && isFocused) blurField()
  }

  /** Gates only the *reporting* of pasted media; media is never inserted. */
  fun setAcceptsMedia(value: Boolean) {
    acceptsMedia = value
  }

  fun setFieldMaxLines(lines: Int) {
    val maxLines = if (lines <= 0) CarryComposerFieldGeometry.fieldMaxLines else lines
    if (maxLines == capLines) return
    capLines = maxLines
    applyPadding()
  }

  /** Width in dp used for [fieldFitsInline]; 0 or less disables the check. */
  fun setInlineWidth(widthDp: Double) {
    inlineWidthDp = if (widthDp > 0.0) widthDp.toFloat() else 0f
  }

  /** Rest-line arm/disarm — see [restLine]. */
  fun setRestLine(value: Boolean) {
    if (value == restLine) return
    restLine = value
    settleRestLine()
    invalidate()
  }

  private fun settleRestLine() {
    // Returns an unfocused rest-line field to the top scroll position, keeping the horizontal
    // scroll.
    if (restLine && !isFocused && scrollY != 0) scrollTo(scrollX, 0)
  }

  /**
   * Applies the batched prop changes: rolls from the previous placeholder
   * (only after the first commit), applies a pending seed, and reports the
   * size if it changed.
   */
  fun commit() {
    // placeholderBefore holds the phrase from before the first setPlaceholderText since the last
    // commit, so several changes in one batch roll once, from the oldest phrase.
    val before = placeholderBefore
    if (before != null) {
      placeholderBefore = null
      // A batch that ends on its starting phrase changes nothing.
      if (before != placeholderText) {
        changePlaceholder(before, if (committed) placeholderRoll else 0)
      }
    }
    // Set after the placeholder step, so the first commit always swaps without rolling.
    committed = true
    // The seed lands after the placeholder step, so the roll decision sees the text as it was
    // before the seed.
    val seed = pendingSeedJson
    if (seed != null) {
      pendingSeedJson = null
      applySeed(seed)
    }
    saySize(force = false)
  }

  /** Seed `{"t": text, "r": rev}`, applied on the next [commit]. */
  fun setSeedJson(json: String?) {
    pendingSeedJson = json
  }

  private var pendingSeedJson: String? = null

  /** Writes the seed text only when its revision is newer than any seen. */
  private fun applySeed(json: String) {
    if (json.isEmpty()) return
    val seed = try {
      JSONObject(json)
    } catch (e: JSONException) {
      return
    }
    // A missing or wrongly typed t or r drops the seed; a fractional r is truncated, so 3.9
    // becomes 3.
    val text = seed.opt("t") as? String ?: return
    val rev = (seed.opt("r") as? Number ?: return).toInt()
    // Strictly newer only: a seed whose rev equals lastRev is ignored, and because present, write
    // and replaceRange raise lastRev too, seeds older than those writes never overwrite them.
    if (rev > lastRev) {
      lastRev = rev
      // Seed text keeps the current color and puts the caret at the end.
      writeField(text, null, -1, -1)
    }
  }

  fun setInk(color: Int?) {
    if (color != null && color != currentTextColor) setTextColor(color)
  }

  fun setPlaceholderInk(color: Int?) {
    if (color != null) setHintTextColor(color)
  }

  /** Tints the selection highlight, the cursor and the selection handles. */
  fun setCaretInk(color: Int?) {
    color ?: return
    // Example: color 0xFF3366CC becomes 0x663366CC, the same RGB at alpha SELECTION_ALPHA.
    highlightColor = (color and 0x00FFFFFF) or (SELECTION_ALPHA shl 24)
    // The cursor and handle drawable accessors exist only from API 29, so older versions tint only
    // the highlight.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val caret = BlendModeColorFilter(color, BlendMode.SRC_IN)
      // mutate keeps the filter off other users of the same drawable, and setting the drawable
      // back applies it.
      textCursorDrawable?.mutate()?.also {
        it.colorFilter = caret
        textCursorDrawable = it
      }
      textSelectHandle?.mutate()?.also {
        it.colorFilter = caret
        setTextSelectHandle(it)
      }
      textSelectHandleLeft?.mutate()?.also {
        it.colorFilter = caret
        setTextSelectHandleLeft(it)
      }
      textSelectHandleRight?.mutate()?.also {
        it.colorFilter = caret
        setTextSelectHandleRight(it)
      }
    }
  }

  /** Takes effect on the next [commit]. */
  fun setPlaceholderText(text: String?) {
    val phrase = text ?: ""
    if (phrase == placeholderText) return
    if (placeholderBefore == null) placeholderBefore = placeholderText // the phrase to roll from
    placeholderText = phrase
  }

  /** Roll duration (0 = instant swap). */
  fun setPlaceholderRoll(value: Int) {
    placeholderRoll = value
  }

  fun setPlaceholderStay(value: Int) {
    placeholderStay = value
  }

  /** Passed on to the roll. */
  fun setReduceMotion(value: Boolean) {
    reduceMotion = value
  }

  /** Placeholder shown before the latest change, until [commit] rolls from it. */
  private var placeholderBefore: String? = null
  /**
   * Roll duration passed to the roll on placeholder changes after the first commit.
   */
  private var placeholderRoll = 0
  private var placeholderStay = 0

  /** Replaces text, color and capitalization, then always reports the size. */
  fun present(text: String, rev: Int, ink: Double, capitalize: String, focus: Boolean) {
    // lastRev only moves up; unlike seeds, presented text is written whatever its rev.
    if (rev > lastRev) lastRev = rev
    // Capitalization goes first; a focused field asking for sentences is deferred as in
    // setCapitalize.
    setCapitalize(capitalize)
    // A negative ink keeps the current color, and the caret goes to the end.
    writeField(text, inkFrom(ink), -1, -1)
    // Forgetting the last reported selection makes the next user selection change report even if
    // its range matches.
    saidSelection = false
    // force sends the size even if it equals the last report.
    saySize(force = true)
    if (focus) focusField()
  }

  fun write(text: String, rev: Int, start: Int, end: Int) {
    if (rev > lastRev) lastRev = rev
    // A negative start puts the caret at the end, and a negative end collapses the selection at
    // start.
    writeField(text, null, start, end)
    saidSelection = false
    saySize(force = false)
  }

  fun replaceRange(start: Int, end: Int, text: String, caret: Int, rev: Int) {
    if (rev > lastRev) lastRev = rev
    replaceFieldRange(start, end, text, caret)
    saidSelection = false
    saySize(force = false)
  }

  fun focusField() {
    if (!unlocked) return
    // Applying sentences before requesting focus lets the switch land while unfocused, so it is
    // not deferred again.
    if (sentencesOwed) setCapitalize("sentences")
    val focused = requestFocus(View.FOCUS_DOWN, null)
    // The keyboard is shown explicitly only when focus was taken in touch mode and the field
    // allows soft input on focus.
    if (focused && isInTouchMode && showSoftInputOnFocus) {
      inputMethods?.showSoftInput(this, 0)
    }
  }

  fun blurField() {
    if (isFocused) {
      // Only API 28 and older in touch mode take the guarded path below; later versions clear
      // focus directly.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && isInTouchMode) {
        // block descendant focus while clearing so no other view takes it
        val root = (rootView as? ViewGroup)?.also {
          val saved = it.descendantFocusability
          it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
          clearFocus()
          it.descendantFocusability = saved
        }
        // Without a ViewGroup root, focus is cleared unguarded.
        if (root == null) clearFocus()
      } else {
        clearFocus()
      }
      // The keyboard is hidden only when the field was focused at the call.
      inputMethods?.hideSoftInputFromWindow(windowToken, 0)
    }
  }

  /**
   * Inserts the clipboard's plain-text items (URI items are skipped) over
   * the current selection.
   */
  fun recoverSuppressedPaste() {
    if (!unlocked) return
    // The items' text is joined with no separator; a missing or empty clip does nothing.
    val text = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
      ?.primaryClip
      ?.let { clip ->
        (0 until clip.itemCount)
          .asSequence()
          .mapNotNull { index -> clip.getItemAt(index) }
          .filter { item -> item.uri == null }
          .fold(StringBuilder()) { text, item -> text.append(item.coerceToText(context)) }
          .toString()
      }
      .orEmpty()
    if (text.isEmpty()) return
    // Min and max handle a reversed selection and clamp -1 to 0; this is a user-level edit, so the
    // watcher reports the change and the size.
    editableText?.replace(
      minOf(selectionStart, selectionEnd).coerceAtLeast(0),
      maxOf(selectionStart, selectionEnd).coerceAtLeast(0),
      text,
    )
  }

  fun release() {
    if (isFocused) blurField()
    if (roll.isRolling) endRoll()
  }

  // ---- writing -------------------------------------------------------

  /** Replaces the whole text without reporting a change; a negative
   *  [start] puts the caret at the end. */
  private fun writeField(text: String, ink: Int?, start: Int, end: Int) {
    // A given color is applied before the write.
    if (ink != null) setInk(ink)
    // applying silences the watcher, the selection callback and the newline filter for setText and
    // setSelection.
    applying = true
    try {
      setText(withLineBox(text))
      // Re-covers the full text in case the editable came out without the span.
      ensureLineBox()
      val length = text.length
      // Example with "hello": start 2 and end 9 select 2..5; start 7 and end -1 give a caret at 5;
      // start -1 also puts the caret at 5.
      val selectionStart = if (start < 0) length else start.coerceAtMost(length)
      val selectionEnd = if (end < 0) selectionStart else end.coerceAtMost(length).coerceAtLeast(selectionStart)
      setSelection(selectionStart, selectionEnd)
    } finally {
      applying = false
    }
  }

  private fun replaceFieldRange(start: Int, end: Int, text: String, caret: Int) {
    val spanned = editableText ?: return
    // Clearing composing spans ends any composition the IME held before the text changes.
    BaseInputConnection.removeComposingSpans(spanned)
    val length = spanned.length
    // Both ends are clamped, and end is kept at or after start.
    val from = start.coerceIn(0, length)
    val to = end.coerceIn(from, length)
    applying = true
    try {
      spanned.replace(from, to, text)
      ensureLineBox()
      // Example: in "hello world", replacing 6..11 with "there" with caret -1 puts the caret at
      // 11, right after the inserted text.
      val requested = if (caret >= 0) caret.coerceIn(0, spanned.length) else from + text.length
      setSelection(requested.coerceAtMost(spanned.length))
    } finally {
      applying = false
    }
    if (isFocused) inputMethods?.restartInput(this) // let the IME re-read the text
  }

  private fun ensureLineBox() {
    val spanned = editableText ?: return
    // Re-sets only when the span does not already cover 0..length, so an intact span is left
    // alone.
    if (spanned.getSpanStart(lineBox) != 0 || spanned.getSpanEnd(lineBox) != spanned.length) {
      spanned.setSpan(lineBox, 0, spanned.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    }
  }

  private fun withLineBox(text: String): CharSequence =
    SpannableStringBuilder(text).apply {
      setSpan(lineBox, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    }

  /** Colors arrive as numbers; a negative one means "keep the current". */
  private fun inkFrom(ink: Double): Int? = if (ink < 0.0) null else ink.toLong().toInt()

  /**
   * Strips size, color, background and paragraph spans left by edits or
   * pastes, keeping the line box and composing spans.
   */
  private fun scrub(spanned: Editable) {
    if (spanned.isEmpty()) return
    // The line box is a LineHeightSpan and so a ParagraphStyle, which is why it is spared by
    // identity; spans flagged composing belong to the IME and are kept.
    spanned.getSpans(0, spanned.length, Any::class.java).forEach { span ->
      if (
        span !== lineBox &&
          spanned.getSpanFlags(span) and
          Spanned.SPAN_COMPOSING == 0 &&
          (
            span is MetricAffectingSpan ||
              span is ForegroundColorSpan ||
              span is BackgroundColorSpan ||
              span is ParagraphStyle
            )
      ) {
        spanned.removeSpan(span)
      }
    }
  }

  // ---- events --------------------------------------------------------
  //
  // Each report is recorded only after it was delivered, so a failed
  // dispatch is retried with the next change.

  private var saidHeight = 0f
  private var saidLines = 0
  private var saidFits = true
  /**
   * False until the first size report is delivered; until then every measurement is sent.
   */
  private var said = false
  /**
   * Cleared after programmatic writes so the next selection is always sent.
   */
  private var saidSelection = false
  private var saidStart = 0
  private var saidEnd = 0

  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    // Selection changes made during programmatic writes are not reported; saidSelection is cleared
    // after those writes instead.
    if (!ready || applying) return
    // Sent when nothing was reported since the last write or when the range differs; a failed
    // dispatch leaves the record as is, so the same range is tried again.
    if (!saidSelection || selStart != saidStart || selEnd != saidEnd) {
      val dispatched = say(
        "topFieldSelection",
        mapOf("start" to selStart, "end" to selEnd),
      )
      if (dispatched) {
        saidSelection = true
        saidStart = selStart
        saidEnd = selEnd
      }
    }
  }

  override fun onFocusChanged(gained: Boolean, direction: Int, previouslyFocused: Rect?) {
    super.onFocusChanged(gained, direction, previouslyFocused)
    if (!ready) return
    // The rest line draws only when unfocused, so any focus change redraws it and resets the
    // scroll if needed.
    if (restLine) {
      settleRestLine()
      invalidate()
    }
    if (gained) {
      say("topFieldFocus", emptyMap())
    } else {
      // a capitalization switch deferred while focused lands now
      if (sentencesOwed) setCapitalize("sentences")
      // The blur event carries the full text.
      val phrase = text?.toString().orEmpty()
      say("topFieldBlur", mapOf("text" to phrase))
    }
  }

  // ---- editing -------------------------------------------------------

  /** A typed newline submits instead of being inserted. */
  private fun filterReturn(source: CharSequence, start: Int, end: Int): CharSequence? {
    // Only a one-character insert that is exactly a newline is caught; returning empty drops it
    // and submits, while null keeps the source as typed.
    if (!ready || applying || end - start != 1 || source[start] != '\n') return null
    saySubmit()
    return ""
  }

  override fun onDraw(canvas: Canvas) {
    // Null means the normal editor draws; otherwise this one line is the whole drawing, with no
    // cursor or hint.
    val rest = restLine()
    if (rest == null) {
      // The roll draws before the editor, so text and cursor paint over it.
      drawRoll(canvas)
      super.onDraw(canvas)
      return
    }
    // the unfocused collapse: ONE ellipsized line at the text inset
    paint.color = currentTextColor
    paint.drawableState = drawableState
    // Scroll offsets are added because the canvas is already shifted by the scroll; the baseline
    // is that of the first layout line, inside the top padding.
    canvas.drawText(rest.text, 0, rest.text.length, (scrollX + compoundPaddingLeft).toFloat(), (scrollY + extendedPaddingTop + rest.baseline).toFloat(), paint)
  }

  /** Draws the rolling placeholder, if a roll is in flight. */
  private fun drawRoll(canvas: Canvas) {
    if (!roll.isRolling) return
    paint.drawableState = drawableState
    val left = scrollX + compoundPaddingLeft
    val top = scrollY + extendedPaddingTop
    // The roll gets the content box's left, top and right edges and the current hint color.
    roll.draw(canvas, left.toFloat(), top.toFloat(), (scrollX + width - compoundPaddingRight).toFloat(), currentHintTextColor)
  }

  /** Test probe: the frame the roll draws, from the roll itself. */
  fun rollDrawn(): CarryComposerPlaceholderRoll.Frame? = roll.probe()

  /**
   * The unfocused first-line rule: the first laid-out line, trimmed and
   * ellipsized, or null when the field is focused, empty or one line.
   */
  private fun restLine(): RestLine? {
    if (!restLine || isFocused) return null
    val all = editableText ?: return null
    if (all.isEmpty()) return null
    val width = width - compoundPaddingLeft - compoundPaddingRight
    if (width <= 0) return null
    val layout = layoutOf(all, width)
    // Text that fits on one line draws normally and needs no collapse.
    if (layout.lineCount < 2) return null
    val firstEnd = layout.getLineEnd(0)
    // Example: a first line "Meet me at the " followed by more text becomes "Meet me at the…".
    val firstLine = all.subSequence(0, firstEnd).toString().trimEnd() + ELLIPSIS
    // the appended ellipsis may overflow; truncate again if so
    val limit = width.toFloat()
    val fitted = if (paint.measureText(firstLine) <= limit) firstLine
    else TextUtils.ellipsize(firstLine, paint, limit, TextUtils.TruncateAt.END).toString()
    return RestLine(fitted, layout.getLineBaseline(0))
  }

  /** Test probe: the first-line string that draws; null when not collapsed. */
  fun restLineDrawn(): String? = restLine()?.text

  private class RestLine(val text: String, val baseline: Int)

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val connection = super.onCreateInputConnection(outAttrs)
    // multiline fields hide the IME action key; show it anyway
    outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
    return connection
  }

  /** Paste strips formatting. */
  override fun onTextContextMenuItem(id: Int): Boolean =
    super.onTextContextMenuItem(if (id == android.R.id.paste) android.R.id.pasteAsPlainText else id)

  /**
   * True from touch-down until the first move has been checked.
   */
  private var detectScrollMovement = false

  /**
   * Holds the gesture on touch-down; on the first move, gives it back to
   * the parent when the field cannot scroll in any direction.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // A locked field consumes nothing and skips the editor's touch handling, so no caret or
    // selection appears.
    if (!unlocked) return false
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        detectScrollMovement = true
        // The parent may not intercept while the field decides whether it can scroll.
        parent?.requestDisallowInterceptTouchEvent(true)
      }
      MotionEvent.ACTION_MOVE -> if (detectScrollMovement) {
        detectScrollMovement = false
        // Only the first move checks; a field that can scroll in any direction keeps the gesture
        // to the end.
        if (!canScrollVertically(-1) && !canScrollVertically(1) &&
          !canScrollHorizontally(-1) && !canScrollHorizontally(1)
        ) {
          parent?.requestDisallowInterceptTouchEvent(false)
        }
      }
    }
    return super.onTouchEvent(event)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (!ready) return
    // Bottom padding depends on the height.
    applyPadding()
    refreshHint() // the ellipsis depends on the width
    roll.relayout()
    saySize(force = false)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (roll.isRolling) endRoll()
  }

  /** While rolling, the hint is empty; announce the placeholder instead. */
  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    if (!roll.isRolling) return
    val phrase = ellipsized(placeholderText).text
    info.hintText = phrase
    // With an empty field the node also presents the placeholder as its shown text.
    if (length() == 0) {
      info.text = phrase
      info.isShowingHintText = true
    }
  }

  private fun listenForContent() {
    // URI items are reported (for clipboard pastes) and always dropped;
    // the rest goes on to the default handling.
    ViewCompat.setOnReceiveContentListener(this, arrayOf("text/*")) { _, payload ->
      val parts = payload.partition { it.uri != null }
      // partition puts URI items in first and the rest in second; either may be null when it has
      // no items.
      val attachable = parts.first
      // Media is reported only for clipboard pastes, and only when media is enabled and the field
      // is unlocked.
      if (attachable != null && acceptsMedia && unlocked && payload.source == ContentInfoCompat.SOURCE_CLIPBOARD) {
        val imageCount = mediaCount(attachable)
        if (imageCount > 0) {
          say(
            "topFieldPasteMedia",
            mapOf(
              "itemCount" to imageCount,
              "suppressedText" to false,
            ),
          )
        }
      }
      // Returning the non-URI remainder lets the default handling insert it; URI items never reach
      // the text.
      parts.second
    }
  }

  /** Counts URI items whose type is not text; unknown types count. */
  private fun mediaCount(payload: ContentInfoCompat): Int = with(payload.clip) {
    (0 until itemCount).count { index ->
      val item = getItemAt(index) ?: return@count false
      val uri = item.uri ?: return@count false
      // A failing type lookup counts the same as an unknown type.
      val declaredType = try {
        context.contentResolver.getType(uri)
      } catch (e: Exception) {
        null
      }
      (declaredType ?: "application/octet-stream").startsWith("text/").not()
    }
  }

  // ---- measure -------------------------------------------------------

  /**
   * Measures the text at the content width into [fieldLines],
   * [fieldHeight] (capped) and [fieldFitsInline]; resets the scroll when
   * the content no longer scrolls. False when the width is not known yet.
   */
  fun measureField(): Boolean {
    val width = width - compoundPaddingLeft - compoundPaddingRight
    if (width <= 0) return false
    val layout = layoutOf(editableText ?: "", width)
    val lineHeight = lineBox.height.toFloat()
    // Lines derived from the layout height are raised to at least the layout's own line count.
    fieldLines = CarryComposerFieldGeometry.fieldLines(layout.height.toFloat(), lineHeight)
      .coerceAtLeast(layout.lineCount)
    val desiredHeight = CarryComposerFieldGeometry.fieldHeightFor(fieldLines, scale)
    // Capped at the height of capLines lines; the uncapped desiredHeight feeds the scroll check.
    fieldHeight = minOf(desiredHeight, CarryComposerFieldGeometry.fieldMaxHeight(capLines))
    // When the full text fits within the cap, any leftover scroll is cleared, for example after
    // lines are deleted.
    if (!CarryComposerFieldGeometry.fieldScrolls(desiredHeight, capLines) && scrollY != 0) {
      scrollTo(0, 0)
    }
    fieldFitsInline = fitsInline()
    return true
  }

  /** The text, or the placeholder when empty, at the inline width. */
  private fun fitsInline(): Boolean {
    if (inlineWidthDp <= 0f) return true
    val spanned = editableText
    // An empty field measures the full placeholder, not the ellipsized hint.
    val measured: CharSequence = if (spanned == null || spanned.isEmpty()) placeholderText else spanned
    if (measured.isEmpty()) return true
    // Example: 120 dp at density 2.625 allows floor(315.0) = 315 pixels.
    val allowed = floor(inlineWidthDp * density).toInt()
    if (allowed <= 0) return false
    return layoutOf(measured, allowed).lineCount <= 1
  }

  /**
   * Uses the view's paint and break and hyphenation settings so line counts match the editor's own
   * layout.
   */
  private fun layoutOf(text: CharSequence, width: Int): StaticLayout =
    StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
      .setIncludePad(false) // the fixed line box governs every line's height
      .setBreakStrategy(breakStrategy)
      .setHyphenationFrequency(hyphenationFrequency)
      .build()

  /** Reports the measured size when it changed, or always when [force]. */
  private fun saySize(force: Boolean) {
    if (!ready) return
    // Nothing is sent until the width is known.
    if (!measureField()) return
    // Skipped when a report was already delivered, the height is within half a pixel, and lines
    // and fit are unchanged.
    if (
      !force &&
      said &&
      kotlin.math.abs(fieldHeight - saidHeight) < 0.5f &&
      fieldLines == saidLines &&
      fieldFitsInline == saidFits
    ) {
      return
    }
    val dispatched = say(
      "topFieldSize",
      mapOf(
        "height" to fieldHeight.toDouble(),
        "lines" to fieldLines,
        "fitsInline" to fieldFitsInline,
      ),
    )
    // Undelivered: the last-said values stay put, so the next call sends again.
    if (!dispatched) return
    said = true
    saidHeight = fieldHeight
    saidLines = fieldLines
    saidFits = fieldFitsInline
  }

  private fun sayChange(text: Editable) {
    // Min and max order a reversed selection, and -1 becomes 0.
    val selStart = minOf(selectionStart, selectionEnd).coerceAtLeast(0)
    val selEnd = maxOf(selectionStart, selectionEnd).coerceAtLeast(0)
    say(
      "topFieldChange",
      mapOf(
        "text" to text.toString(),
        "start" to selStart,
        "end" to selEnd,
      ),
    )
  }

  private fun saySubmit() {
    val phrase = text?.toString().orEmpty()
    say("topFieldSubmit", mapOf("text" to phrase))
  }

  /** Sends [name] to [overheard] and to React Native; true if anyone got it. */
  private fun say(name: String, payload: Map<String, Any>): Boolean {
    var accepted = false
    // The observer counts as delivery even when React Native has no context or dispatcher.
    overheard?.let { observer ->
      observer(name, payload)
      accepted = true
    }
    (reactContextOf(context) ?: return accepted)
      .let { UIManagerHelper.getEventDispatcher(it) }
      ?.let { dispatcher ->
        accepted = true
        // The event is addressed by this view's surface and its view id.
        dispatcher.dispatchEvent(
          CarryComposerFieldEvent(UIManagerHelper.getSurfaceId(this), id, name, payload),
        )
      }
    return accepted
  }

  private fun inputTypeFor(capitalsMode: Boolean): Int {
    val capitalize =
      if (capitalsMode) InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    // Multi-line lets text wrap; newlines never enter, because the filter turns them into submits.
    return InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or capitalize
  }

  /** Never reports a pending layout. */
  override fun isLayoutRequested(): Boolean = false

  /**
   * Forces every line it covers to height pixels by growing or shrinking the font's ascent and
   * descent; as an UpdateLayout span, re-setting it relayouts the text.
   */
  private class LineBox(var height: Int) : LineHeightSpan, UpdateLayout {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
      // grow the line to exactly [height], the larger half of the extra on top
      val extra = height - (fm.descent - fm.ascent)
      // Example: height 24 over ascent -15 and descent 4 gives extra 5, so ascent becomes -18 and
      // descent 6; a negative extra shrinks the line the same way.
      fm.ascent -= ceil(extra / 2f).toInt()
      fm.descent += floor(extra / 2f).toInt()
      // Only the first line's top and the last line's bottom are pinned to the box.
      if (start == 0) fm.top = fm.ascent
      if (end == text.length) fm.bottom = fm.descent
    }
  }

  private class Ellipsized(val text: String, val cut: Int)

  private companion object {
    const val ELLIPSIS = "\u2026"
    const val SELECTION_ALPHA = 0x66

    /**
     * Walks the ContextWrapper chain to find a ReactContext; returns null when the chain ends
     * without one.
     */
    fun reactContextOf(context: Context): ReactContext? {
      var current: Context? = context
      while (current != null) {
        if (current is ReactContext) return current
        current = (current as? ContextWrapper)?.baseContext
      }
      return null
    }
  }
}
