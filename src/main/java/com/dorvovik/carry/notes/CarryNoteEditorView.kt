/*
 * Renders a JSON array of note blocks as one styled Editable, keeps that text in step with later
 * props and with typing, and reports edits, selection, content height, focus and taps as events.
 * Each event goes to the overheard callback and to React Native's dispatcher. Setters only stage
 * values and set owed flags, and commit() applies them together, choosing a full render, a
 * line-level merge while focused and editing, or a tile refresh. Keyboard text, deletions,
 * hardware keys and toolbar commands pass through the editing rules, and commitEdit splices the
 * resulting blocks in line by line. The applying flag brackets every change the view makes itself,
 * so the text watcher settles only user edits.
 */
package com.dorvovik.carry.notes

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.text.LineBreakConfig
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.DynamicLayout
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.ParagraphStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.dorvovik.carry.CarryUserType

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Note body editor: renders JSON blocks as styled text and reports edits,
 * selection, content size and taps as React Native events.
 */
class CarryNoteEditorView(context: Context) : AppCompatEditText(context) {

  /** Hears every event this view emits, alongside the React dispatcher. */
  var overheard: ((name: String, body: Map<String, Any>) -> Unit)? = null

  /** Opens a link through the host; when unset the view launches it itself. */
  var openLink: ((href: String) -> Unit)? = null

  /**
   * Pixels per dp. px() multiplies by it, and every reported size, position and caret offset is
   * divided by it.
   */
  private val density = context.resources.displayMetrics.density
  /**
   * Tap tolerance in pixels. onTouchEvent drops a press once the straight-line distance from the
   * down point exceeds it, and fires the tap on up only within it.
   */
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
  /**
   * Nullable because of the safe cast, so focusing, blurring and restartKeyboard skip the keyboard
   * when it is absent.
   */
  private val inputMethods = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

  /** Last content height reported to JS, in dp. */
  private var saidHeight = -1f

  // ── State fed by commit() ───────────────────────────────────────────────

  private var meta: JSONObject? = null
  /**
   * Raw meta JSON last accepted. The setter compares new input with it, so an identical string is
   * neither parsed again nor owes a picture refresh.
   */
  private var metaJson = ""

  /**
   * Body font size fed into lookOf(). setBodyFontSize falls back to 17 for zero, negative or NaN
   * values.
   */
  private var fontSize = CarryNoteEditorGeometry.FONT_SIZE
  /**
   * Body text colour. It is also the base for the placeholder fallback, the code box fill and the
   * shimmer band, each at a reduced alpha.
   */
  private var textInk = Color.BLACK
  /**
   * Accent colour used for the selection wash, the handle and cursor tint, and whatever the look
   * derives from it.
   */
  private var accentInk = DEFAULT_ACCENT
  /**
   * Null when unset. It is passed to lookOf() as it is.
   */
  private var highlightInk: Int? = null

  /**
   * Whether typing is allowed. Only commit() changes it, from pendingEditable, and it gates the
   * rules, the commands, settle(), the placeholder and which presses the view claims.
   */
  private var editable = false
  /**
   * Shown as the hint only while editing and only when non-empty; see refreshHint.
   */
  private var placeholder = ""
  /**
   * Null falls back to the text ink at PLACEHOLDER_ALPHA.
   */
  private var placeholderInk: Int? = null
  /**
   * Captured only before the first render. commit() posts a single focusBody() when it is set and
   * the body is editable.
   */
  private var autoFocus = false
  /**
   * Ensures the auto focus fires at most once for this view.
   */
  private var didAutoFocus = false

  // ── Construction ────────────────────────────────────────────────────────

  /** The settled look the spans are built against. */
  private var look = lookOf()

  /** Whether the body has been rendered at least once. */
  private var rendered = false

  /** False until construction finishes; callbacks before then are ignored. */
  private var ready = false

  /** The text change in flight between the watcher's callbacks. */
  private var change: Change? = null

  /**
   * Tracks a user edit in three steps. The before callback records where the change starts and how
   * much is inserted, the on callback clears a pending line join, and the after callback hands the
   * change to settle(). All three return early before construction ends and while applying is set.
   */
  private val watcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      // Changes made by render, merge, rule edits and tile refreshes set applying, so they are
      // never settled or reported a second time.
      if (!ready || applying) return
      // Tag of the line whose newline is being deleted, kept so settle() can merge it into the
      // joined line.
      var tag: NoteLineTag? = null
      // A removed newline joins two lines: remember the tag of the line it ended.
      if (count > 0 && s is Spanned) {
        val end = start + count
        // Only a removal that spans a newline joins lines. For example, deleting [2, 3) of a text
        // "ab", newline, "cd" removes the break, so the tag of the line "ab" is remembered.
        if (end <= s.length && s.subSequence(start, end).contains('\n')) {
          val line = CarryNoteBlockMapper.lineAt(s.toString(), start)
          tag = CarryNoteBlockMapper.lineTagForLine(s, line[0], line[1])
        }
      }
      // count in Change is the inserted length, so settle() works on [start, start + after) of the
      // new text.
      change = Change(start, after, tag)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      if (!ready || applying) return
      val made = change
      // Only inserted text can bring a newline back, as when a replacement keeps the line break it
      // overwrote.
      if (made != null && count > 0) {
        val end = start + count
        // A newline came back in: nothing was joined after all.
        if (end <= s.length && s.subSequence(start, end).contains('\n')) made.joinTag = null
      }
    }

    override fun afterTextChanged(s: Editable) {
      // Cleared before the applying check, because any text change, the view's own included, makes
      // the cached code ranges stale. The next draw recomputes them.
      codeRanges = null
      if (!ready || applying) return
      // No change was recorded, so there is nothing to settle.
      val made = change ?: return
      change = null
      // A StaticLayout measured for the old text no longer matches it.
      measured = null
      // Only an editable body is settled and reported.
      if (editable) settle(s, made)
    }
  }

  /**
   * Sets up a selectable, read-only text field with no background, top-start gravity, no scrolling
   * or saved state of its own, simple line breaking and custom padding. It then applies the base
   * type, adds the watcher and adds the content listener. ready flips last, so callbacks fired by
   * these setters are ignored.
   */
  init {
    setBackground(null)
    setIncludeFontPadding(false)
    setGravity(Gravity.TOP or Gravity.START)

    setVerticalScrollBarEnabled(false)
    setHorizontalScrollBarEnabled(false)
    overScrollMode = View.OVER_SCROLL_NEVER
    // No state is saved; the text comes from the blocks prop on each commit.
    setSaveEnabled(false)

    // measureBody copies these break settings into its StaticLayout, so the measured height
    // matches the drawn one.
    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) isLocalePreferredLineHeightForMinimumUsed = false
    typeface = CarryUserType.typeface(context)
    letterSpacing = -0.0067f
    // 28 dp on both sides, which is 84 px at density 3. The 24 dp bottom padding is counted in the
    // reported content height.
    val side = px(28f)
    setPadding(side, px(CarryNoteEditorGeometry.TEXT_INSET_TOP), side, px(CarryNoteEditorGeometry.TEXT_INSET_BOTTOM))

    // No key listener and no soft input on focus. The body starts read-only until applyEditable
    // turns typing on.
    keyListener = null
    setTextIsSelectable(true)
    setShowSoftInputOnFocus(false)
    setEmojiCompatEnabled(false)

    // Runs before the watcher is added and before ready is set, so setting the initial size and
    // colours is never taken for an edit.
    applyBaseType()
    addTextChangedListener(watcher)
    listenForContent()
    // From here on, the watcher, focus, selection and content callbacks act.
    ready = true
  }

  /**
   * Rounds dp to whole pixels. For example, 4 dp at density 2.625 gives 10.5, which rounds to 11.
   */
  private fun px(dp: Float): Int = (dp * density).roundToInt()

  /**
   * Snapshot of the current size and inks. commit() rebuilds it only when lookOwed is set, and
   * spans built against an older look stay until they are restyled.
   */
  private fun lookOf() = CarryNoteLook(context, fontSize, density, textInk, accentInk, highlightInk)

  /**
   * Copies the look's body type onto the view itself. The typeface and tracking are assigned only
   * when they differ, and the size is already in pixels.
   */
  private fun applyBaseType() {
    val body = CarryNoteBlockMapper.bodyType(look)
    if (typeface != body.face) typeface = body.face
    if (letterSpacing != body.tracking) letterSpacing = body.tracking
    setTextSize(TypedValue.COMPLEX_UNIT_PX, body.size)
    setTextColor(body.ink)
    // Selection wash: the accent at 40% alpha.
    highlightColor = (accentInk and 0xffffff) or (SELECTION_ALPHA shl 24)
    // Tint the selection handles and the cursor with the accent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // SRC_IN keeps each drawable's shape and replaces its colour with the accent. mutate() keeps
      // the tint off drawables shared with other views, and each mutated drawable is set back so
      // that the view uses it.
      val tint = BlendModeColorFilter(accentInk, BlendMode.SRC_IN)
      textSelectHandle?.mutate()?.let {
        it.colorFilter = tint
        setTextSelectHandle(it)
      }
      textSelectHandleLeft?.mutate()?.let {
        it.colorFilter = tint
        setTextSelectHandleLeft(it)
      }
      textSelectHandleRight?.mutate()?.let {
        it.colorFilter = tint
        setTextSelectHandleRight(it)
      }
      textCursorDrawable?.mutate()?.let {
        it.colorFilter = tint
        textCursorDrawable = it
      }
    }
  }

  // ── commit(): the staged props ──────────────────────────────────────────

  /** Staged by the props; [commit] applies them. */
  private var pendingBlocks: String? = null
  /**
   * Block JSON last parsed. commit() skips parsing and rendering when the staged string equals it,
   * and the null start makes the first staged string always parse.
   */
  private var lastBlocksJson: String? = null
  /**
   * Null means nothing is staged. commit() applies it before anything else, so the hint and the
   * render branch see the new mode.
   */
  private var pendingEditable: Boolean? = null

  fun setBlocksJson(json: String?) {
    // Null stages an empty string, which parseBlocks turns into an empty array.
    pendingBlocks = json ?: ""
  }

  /**
   * Raw URI JSON last accepted, compared in the same way as metaJson.
   */
  private var urisJson = ""
  /**
   * Parsed URI map handed to the mapper on every build. It is null when the input is empty or
   * malformed.
   */
  private var uris: JSONObject? = null

  fun setAttachmentUrisJson(json: String?) {
    val next = json ?: ""
    if (next == urisJson) return
    urisJson = next
    uris = parseObject(next)
    // New URIs may change how tiles draw, so commit() refreshes them without a full render.
    picturesOwed = true
  }

  fun setAttachmentMetaJson(json: String?) {
    val next = json ?: ""
    if (next == metaJson) return
    metaJson = next
    meta = parseObject(next)
    picturesOwed = true
  }

  fun setTextInk(hex: String?) {
    // A missing or unparseable colour falls back to black.
    val next = colorOf(hex) ?: DEFAULT_TEXT
    if (next == textInk) return
    textInk = next
    // Both the look and the placeholder fallback colour depend on the text ink.
    lookOwed = true
    hintOwed = true
  }

  fun setAccentInk(hex: String?) {
    val next = colorOf(hex) ?: DEFAULT_ACCENT
    if (next == accentInk) return
    accentInk = next
    lookOwed = true
  }

  fun setHighlightInk(hex: String?) {
    val next = colorOf(hex)
    if (next == highlightInk) return
    highlightInk = next
    lookOwed = true
  }

  fun setBodyFontSize(value: Double) {
    // Non-positive and NaN sizes fall back to 17.
    val next = if (value > 0) value.toFloat() else CarryNoteEditorGeometry.FONT_SIZE
    if (next == fontSize) return
    fontSize = next
    lookOwed = true
  }

  fun setBodyEditable(value: Boolean) {
    // Staged only. commit() applies it when it differs from the current mode.
    pendingEditable = value
  }

  fun setPlaceholderText(text: String?) {
    val next = text ?: ""
    if (next == placeholder) return
    placeholder = next
    hintOwed = true
  }

  fun setPlaceholderInk(hex: String?) {
    val next = colorOf(hex)
    if (next == placeholderInk) return
    placeholderInk = next
    hintOwed = true
  }

  fun setBodyAutoFocus(value: Boolean) {
    if (!rendered) autoFocus = value // only meaningful before the first render
  }

  /** Staged look invalidations; settled once per commit. */
  private var lookOwed = true
  /**
   * Set by the text ink and placeholder props; commit() then calls refreshHint once.
   */
  private var hintOwed = false
  /**
   * Set by the URI and meta props. commit() uses it only in branches that keep the current text.
   */
  private var picturesOwed = false

  /** Applies every staged prop at once. */
  fun commit() {
    // The mode is applied first because applyEditable may blur the view, refreshHint reads the
    // mode, and the merge branch below checks it.
    pendingEditable?.let {
      pendingEditable = null
      if (it != editable) {
        editable = it
        applyEditable(it)
      }
    }

    // lookOwed starts true, so the first commit always builds the look and applies the base type.
    // The flag's old value is kept and the flag is cleared.
    val lookChanged = lookOwed.also {
      if (it) {
        lookOwed = false
        look = lookOf()
        applyBaseType()
      }
    }
    if (hintOwed) {
      hintOwed = false
      refreshHint()
    }
    // Read and cleared in one step. A render below rebuilds every tile anyway.
    val picturesChanged = picturesOwed.also { picturesOwed = false }

    // Identical block JSON is not parsed again.
    val blocks = pendingBlocks
    pendingBlocks = null
    // For example, staging the same JSON twice skips the second parse, while staging an empty
    // string after content renders an empty body.
    val renderNeeded = blocks != null && blocks != lastBlocksJson
    if (renderNeeded) {
      lastBlocksJson = blocks
      // blocks is non-null here, because renderNeeded requires it.
      shownBlocks = parseBlocks(blocks!!)
    }

    when {
      // The first commit always renders, even with nothing staged, starting from an empty array.
      !rendered -> render()
      // While typing, splice only the changed lines so the keyboard keeps its state.
      renderNeeded && isFocused && editable -> {
        // Splicing keeps the composition and selection where they are. A look or picture change is
        // then applied to the tiles, and a look change also restyles the whole text.
        mergeLines()
        if (lookChanged || picturesChanged) refreshTiles(force = false, restyleAll = lookChanged)
      }
      // When the view is not focused or not editable, the whole text is replaced, which also picks
      // up any look or picture change.
      renderNeeded -> render()
      lookChanged || picturesChanged -> refreshTiles(force = false, restyleAll = lookChanged)
      else -> Unit
    }

    // Runs on every commit, but reports only when the height moved by half a dp or more.
    sayContentSize()

    if (autoFocus && !didAutoFocus && editable) {
      didAutoFocus = true
      // Posted, so the focus request runs after this commit returns.
      post { focusBody() }
    }
  }

  private fun applyEditable(on: Boolean) {
    if (on) {
      // Typing on means a multi-line, sentence-capitalised input type, which installs a key
      // listener, and the keyboard shows on focus.
      setInputType(
        InputType.TYPE_CLASS_TEXT or
          InputType.TYPE_TEXT_FLAG_MULTI_LINE or
          InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
      )
      setShowSoftInputOnFocus(true)
    } else {
      // Typing off drops armed marks, blurs the view and removes the key listener.
      clearPending()
      if (isFocused) blurBody()
      keyListener = null
      setShowSoftInputOnFocus(false)
    }
    // The hint depends on the mode, so it is refreshed either way.
    refreshHint()
  }

  /** The placeholder shows only while editing; unset ink falls back to faded text ink. */
  private fun refreshHint() {
    // Null hides the hint while reading or when the placeholder is empty.
    hint = placeholder.takeIf { editable && it.isNotEmpty() }
    setHintTextColor(
      placeholderInk
        ?: CarryNoteBlockMapper.withAlpha(textInk, PLACEHOLDER_ALPHA),
    )
  }

  /** The text column width; 300 dp before the first layout. */
  private fun columnWidth(): Float {
    // Width inside the compound paddings. Before layout the width is 0, so at density 3 the
    // fallback is 900 px.
    val laid = width - compoundPaddingLeft - compoundPaddingRight
    return if (laid > 0) laid.toFloat() else density * CarryNoteEditorGeometry.COLUMN_WIDTH_FALLBACK
  }

  /** The parsed model blocks currently shown. */
  private var shownBlocks: Any = JSONArray()

  /** Rebuilds the whole text from [shownBlocks], keeping the selection. */
  private fun render() {
    // Set first, so commit() never takes the first-render branch again.
    rendered = true
    // Image lookup handed to the mapper. askForPictures below requests the pictures that have no
    // bitmap yet.
    val built = CarryNoteBlockMapper.spannableFrom(
      shownBlocks, look, uris, meta, columnWidth(), CarryNoteImages::sizeOf,
    )
    // The old selection is read before setText replaces the text.
    val selStart = selectionStart
    val selEnd = selectionEnd
    // A rebuilt text disarms any armed marks.
    clearPending()
    // applying keeps the watcher from treating setText as a user edit.
    applying = true
    try {
      setText(built)
      val end = length()
      if (selStart >= 0 && selEnd >= 0) {
        val start = min(selStart, selEnd)
        val stop = max(selStart, selEnd)
        // A range is kept only if it still fits; otherwise the caret goes to the old start,
        // clamped to the new length. For example, 3..8 with a new length of 6 becomes a caret at
        // 3.
        if (stop > start && stop <= end) setSelection(start, stop)
        else setSelection(min(start, end))
      }
    } finally {
      applying = false
    }
    // The measured layout belonged to the old text.
    measured = null
    askForPictures()
    invalidate()
  }

  /**
   * Rebuilds the model's text and splices only the lines that differ into the
   * live editable, so the text is never replaced wholesale.
   */
  private fun mergeLines() {
    // Builds the full text from shownBlocks, then edits only the lines that differ in the live
    // Editable.
    val text = getEditableText()
    if (text == null) {
      // With no editable text to merge into, a full render is the fallback.
      render()
      return
    }
    // Built as in render(), with the extra false argument that commitEdit also passes for text
    // that is spliced in.
    val built = CarryNoteBlockMapper.spannableFrom(
      shownBlocks, look, uris, meta, columnWidth(), CarryNoteImages::sizeOf, false,
    )
    val diff = diffLines(text, built)
    // Same text, same span signatures and same tags, so there is nothing to do.
    if (diff == null) return
    clearPending()
    // The keyboard's composition is ended before its text is replaced underneath it.
    BaseInputConnection.removeComposingSpans(text)
    applying = true
    try {
      replaceLines(text, built, diff)
    } finally {
      applying = false
    }
    measured = null
    // The keyboard is restarted so that it reads the new text around the caret.
    if (isFocused) restartKeyboard()
    askForPictures()
    invalidate()
    // Forces a selection report even when the offsets are unchanged, because the marks or the
    // caret line may have moved.
    saidSelection = false
    onSelectionChanged(selectionStart, selectionEnd)
  }

  /** The splice two line sequences need, found by peeling equal lines off both ends. */
  private class LineDiff(
    val a: Int, // old span [a, b) is replaced …
    val b: Int,
    val a2: Int, // … by the new text's [a2, b2)
    val b2: Int,
    val replaced: Boolean,
    /** Mapped line indices whose tag changed where the text did not. */
    val retag: List<Int>,
  )

  /**
   * One line: its start offset, its text plus sorted span keys compared for equality, and its line
   * tags compared for retagging.
   */
  private class LineSig(val start: Int, val loose: String, val tags: Set<NoteLineTag>)

  /**
   * A watcher change in flight: the start offset, the inserted length, and the tag of a line whose
   * newline was removed, or null.
   */
  private class Change(val start: Int, val count: Int, var joinTag: NoteLineTag?)

  /**
   * Peels equal lines off the front and back by their loose signature. For example, old lines A,
   * B, C and new lines A, X, C give head 1 and tail 1, so B's range is replaced by X's. Returns
   * null when every line and tag matches.
   */
  private fun diffLines(text: Spanned, built: Spanned): LineDiff? {
    val now = lineSignatures(text)
    val next = lineSignatures(built)
    var head = 0
    while (head < now.size && head < next.size && now[head].loose == next[head].loose) head++
    var tail = 0
    /**
     * When the front run consumed both sequences, there is no middle and tail stays 0.
     */
    if (head < now.size || head < next.size) {
      // tail is bounded by size minus head, so the front and back runs never overlap. For example,
      // old A, A and new A, A, A give head 2 and tail 0.
      while (tail < now.size - head && tail < next.size - head &&
        now[now.size - 1 - tail].loose == next[next.size - 1 - tail].loose
      ) tail++
    }
    /**
     * Lines equal in text and spans can still differ in tags, such as a block id. Those lines are
     * collected by their index in the new text.
     */
    val headTags = (0 until head).filter { now[it].tags != next[it].tags }
    /**
     * For a tail line at new index n, the old index is the same distance from the end: now.size -
     * 1 - (next.size - 1 - n).
     */
    val tailTags = (0 until tail)
      .map { next.size - 1 - it }
      .filter { now[now.size - 1 - (next.size - 1 - it)].tags != next[it].tags }
    val retag = headTags + tailTags
    if (head == now.size && head == next.size && retag.isEmpty()) return null
    /**
     * replaced is false only when head consumed both sequences, which means only tags differ. The
     * windows are then empty, at each text's end.
     */
    val replaced = !(head >= now.size && head >= next.size)
    val a = if (replaced && head < now.size) now[head].start else text.length
    /**
     * With no common tail, the window runs to the end of each text; otherwise it stops at the
     * first shared tail line.
     */
    val b = if (!replaced) a else if (tail == 0) text.length else now[now.size - tail].start
    val a2 = if (replaced && head < next.size) next[head].start else built.length
    val b2 = if (!replaced) a2 else if (tail == 0) built.length
    else next[next.size - tail].start
    return LineDiff(a, b, a2, b2, replaced, retag)
  }

  /** Applies a [LineDiff]: replaces the changed window, then re-tags lines whose text stayed. */
  private fun replaceLines(text: Editable, built: SpannableStringBuilder, diff: LineDiff) {
    // Own spans lying inside the window are removed first, so the copied slice does not end up
    // with doubled styling.
    if (diff.replaced) {
      val a = diff.a
      val b = diff.b
      text.getSpans(a, b, Any::class.java).forEach {
        if (it.isOwnSpan()) {
          val start = text.getSpanStart(it)
          val end = text.getSpanEnd(it)
          // Only own spans lying inside the window; one starting at b stays unless b is the end.
          if (start >= a && end <= b && (start < b || b == text.length)) text.removeSpan(it)
        }
      }
      // The slice is styled before it is copied in, and the copied range in the live text, b2 - a2
      // long, is restyled after.
      CarryNoteBlockMapper.restyle(built, diff.a2, diff.b2, look, false)
      text.replace(a, b, built, diff.a2, diff.b2)
      CarryNoteBlockMapper.restyle(text, a, a + (diff.b2 - diff.a2), look)
    }
    // After the window is replaced, the live text has the built text's lines, so one index
    // addresses the same line in both. Indices beyond either text are skipped.
    if (diff.retag.isEmpty()) return
    val textStr = text.toString()
    val builtStr = built.toString()
    val nowStarts = lineStarts(textStr)
    val builtStarts = lineStarts(builtStr)
    for (l in diff.retag) {
      if (l >= nowStarts.size || l >= builtStarts.size) continue
      val ls = nowStarts[l]
      val le = textStr.indexOf('\n', ls).let { if (it < 0) textStr.length else it }
      val bs = builtStarts[l]
      val be = builtStr.indexOf('\n', bs).let { if (it < 0) builtStr.length else it }
      // Lines for which isMappersOwnLine holds in the built text are left as they are.
      if (CarryNoteBlockMapper.isMappersOwnLine(built, bs, be)) continue
      // Copies the built line's tag onto the matching live line.
      CarryNoteBlockMapper.setLineTag(text, ls, le, CarryNoteBlockMapper.lineTagForLine(built, bs, be))
    }
    // Tags changed, so the code box ranges are recomputed on the next draw.
    codeRanges = null
  }

  /**
   * Offsets where lines begin: 0 plus one past every newline. For example, "ab", newline, "cd",
   * newline gives 0, 3 and 6, where 6 is the empty last line.
   */
  private fun lineStarts(s: String): List<Int> {
    val out = ArrayList<Int>()
    out.add(0)
    for (i in s.indices) {
      if (s[i] == '\n') out.add(i + 1)
    }
    return out
  }

  /** Applies a rules edit to the live text and reports it. */
  internal fun commitEdit(edit: CarryNoteEdit, sayCaret: Boolean) {
    // Builds the text for the edit's blocks, splices the differences into the live text and places
    // the caret. It then records the shortcut and reports the blocks, the selection if asked, and
    // the height.
    val text = getEditableText() ?: return
    val selStart = selectionStart
    val selEnd = selectionEnd
    val built = CarryNoteBlockMapper.spannableFrom(
      edit.blocks, look, uris, meta, columnWidth(), CarryNoteImages::sizeOf, false,
    )
    clearPending()
    BaseInputConnection.removeComposingSpans(text)
    applying = true
    try {
      // A null diff means the edit changed neither text nor tags; the caret is still placed.
      diffLines(text, built)?.let { replaceLines(text, built, it) }
      val end = text.length
      // A caret line from the rules takes precedence. Otherwise the old selection is kept when it
      // still fits, or the old start is used, clamped to the new length.
      if (edit.caretLine >= 0) {
        setSelection(
          CarryNoteEditRules.caretForLine(edit.caretLine, edit.caretOffset, text).coerceIn(0, end),
        )
      } else if (selEnd > selStart && selStart >= 0 && selEnd <= end) {
        setSelection(selStart, selEnd)
      } else {
        setSelection(selStart.coerceIn(0, end))
      }
    } finally {
      applying = false
    }
    measured = null
    if (isFocused) restartKeyboard()
    askForPictures()
    invalidate()
    // Stores the text and caret after the edit. The next deletion passes it to the rules, and
    // moving the caret clears it.
    shortcut = edit.shortcutTyped?.let { CarryNoteShortcut(it, text.toString(), selectionStart) }
    // The edit's own blocks are reported, not blocks read back from the text.
    sayEditBlocks(edit.blocks)
    if (sayCaret) {
      // Callers that pass false skip this forced selection report.
      saidSelection = false
      onSelectionChanged(selectionStart, selectionEnd)
    }
    sayContentSize()
  }

  /** Each line as its text plus a sorted signature of the spans on it, and its line tags. */
  private fun lineSignatures(text: Spanned): List<LineSig> {
    // Builds a comparable key for each line: its text with its newline, a NUL, then span keys with
    // offsets relative to the line start, sorted.
    val body = text.toString()
    val starts = lineStarts(body)
    val tags = Array(starts.size) { HashSet<NoteLineTag>(4) }
    val loose = Array(starts.size) { ArrayList<String>() }
    for (span in text.getSpans(0, body.length, Any::class.java)) {
      // True for line spans, whose tag is also recorded below.
      val isLine = span is CarryNoteLineSpan
      // Only the mapper's span kinds take part, so foreign spans such as the composing span never
      // affect the comparison.
      val key = when (span) {
        is CarryNoteLineSpan -> "L" + idlessKey(span.tag)
        is CarryNoteLineEndSpan -> "E" + idlessKey(span.tag)
        is CarryNoteMarkerSpan -> "M"
        is CarryNoteMarkSpan -> "K" + span.mark
        is CarryNoteLinkSpan -> "H" + span.href
        is CarryNoteAttachmentSpan -> "A" + span.attachment.type + span.attachment.fields
        else -> null
      }
      key ?: continue
      val s = text.getSpanStart(span)
      val e = text.getSpanEnd(span)
      var line = starts.binarySearch(s).let { if (it >= 0) it else -it - 2 }
      // An empty span at the very end of text without a trailing newline belongs to the line before.
      if (s == e && line > 0 && s == starts[line] && s == body.length &&
        body.isNotEmpty() && body.last() != '\n'
      ) line--
      val r = s - starts[line]
      // Offsets relative to the line start let an unchanged line that moved still compare equal.
      val r2 = e - starts[line]
      loose[line].add("$key@$r:$r2")
      if (isLine) tags[line].add(span.tag)
      else if (span is CarryNoteLineEndSpan) tags[line].add(span.tag)
    }
    return starts.indices.map { l ->
      val next = if (l + 1 < starts.size) starts[l + 1] else body.length
      loose[l].sort() // span order is not stable; the set of spans is
      // The NUL separates the line's text from the span keys, so text can never pass for a key.
      LineSig(starts[l], body.substring(starts[l], next) + "\u0000" +
        loose[l].joinToString("|"), tags[l])
    }
  }

  /** A tag's key without block ids. */
  private fun idlessKey(tag: NoteLineTag): String =
    "${tag.leaf.type},${tag.leaf.level},${tag.leaf.id != null},${tag.quote != null}," +
      "${tag.lists.joinToString("") { "${it.kind};" }},${tag.marker},${tag.checked}," +
      "${tag.br},${tag.trailing}"

  /** The spans the mapper owns on this view. */
  private fun Any.isOwnSpan(): Boolean = this is CarryNoteLineSpan || this is CarryNoteLineEndSpan ||
    this is CarryNoteMarkerSpan || this is CarryNoteMarkSpan ||
    this is CarryNoteLinkSpan || this is CarryNoteAttachmentSpan ||
    this is CarryNoteTypeSpan || this is CarryNoteIndentSpan ||
    this is CarryNoteSpacingSpan

  // ── attachments ─────────────────────────────────────────────────────────

  /**
   * Rebuilds the attachment spans whose drawing changed.
   *
   * @param force replace every tile, even one that would draw the same
   * @param restyleAll restyle the whole text afterwards
   */
  private fun refreshTiles(force: Boolean, restyleAll: Boolean) {
    // Rebuilds each tile's attachment span against its line tag, the look, the URIs, the meta and
    // the column width. It swaps the new span in place when it would draw differently or when
    // forced.
    val text = getEditableText() ?: return
    val column = columnWidth()
    val body = text.toString()
    applying = true
    try {
      CarryNoteBlockMapper.tilesIn(text).forEach { tile ->
        val line = CarryNoteBlockMapper.lineAt(body, tile.index)
        val tag = CarryNoteBlockMapper.lineTagForLine(
          text, line[0], line[1],
        )
        val next = CarryNoteBlockMapper.attachmentSpanFor(
          tile.span.attachment, tag, look, uris, meta, column, CarryNoteImages::sizeOf,
        )
        // A tile that would draw the same keeps its span.
        if (!force && next.drawsAs(tile.span)) return@forEach
        // The old flags are reused, so the new span behaves the same at the edges of its
        // one-character range.
        val preserved = text.getSpanFlags(tile.span)
        text.removeSpan(tile.span)
        text.setSpan(next, tile.index, tile.index + 1, preserved)
      }
      // A look change restyles the whole text after the tiles are updated.
      if (restyleAll) CarryNoteBlockMapper.restyle(text, 0, text.length, look)
    } finally {
      applying = false
    }
    measured = null
    // New spans may need pictures that are not yet cached.
    askForPictures()
    invalidate()
  }

  /** Ask the cache for every picture we still lack. */
  private fun askForPictures() {
    // Requests only pictures that have no bitmap at the tile's width and height. Each arrival
    // calls pictureLanded.
    val text = getEditableText() ?: return
    CarryNoteBlockMapper.tilesIn(text).forEach { tile ->
      val picture = tile.span.picture ?: return@forEach
      if (CarryNoteImages.bitmapFor(picture, tile.span.width, tile.span.height) != null) {
        return@forEach
      }
      CarryNoteImages.request(picture, tile.span.width, tile.span.height, this::pictureLanded)
    }
  }

  /** Coalesces picture arrivals into one tile refresh per frame. */
  private var redrawPosted = false

  /**
   * Several pictures can land in one frame. The flag lets only the first post a refresh, and
   * clearing it inside the callback lets later arrivals post again.
   */
  internal fun pictureLanded() {
    if (redrawPosted) return
    redrawPosted = true
    postOnAnimation {
      redrawPosted = false
      // Forced, because a span may compare equal while its bitmap has only now become available.
      refreshTiles(force = true, restyleAll = false)
      sayContentSize()
    }
  }

  // ── layout and scrolling ────────────────────────────────────────────────

  private var measured: StaticLayout? = null

  /**
   * A new width changes the tile sizes; a height-only change just reports the content size.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (!ready) return
    if (w != oldw && rendered) refreshTiles(force = false, restyleAll = false)
    sayContentSize()
  }

  /** The body never scrolls itself. */
  override fun scrollTo(x: Int, y: Int) {
    // Every scroll request is pinned to 0, 0, so the enclosing scroller does all the scrolling.
    super.scrollTo(0, 0)
  }

  /** Taking focus must not move the enclosing scroller. */
  override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    // Taking focus can scroll an enclosing ScrollView or NestedScrollView. Its scrollY is restored
    // afterwards.
    if (!ready) return super.requestFocus(direction, previouslyFocusedRect)
    val scroller = scrollerAbove()
    val before = scroller?.scrollY ?: 0
    val accepted = super.requestFocus(direction, previouslyFocusedRect)
    if (scroller != null && scroller.scrollY != before) {
      scroller.scrollTo(scroller.scrollX, before)
    }
    return accepted
  }

  /** While editing, the body does not ask ancestors to reveal it. */
  override fun requestRectangleOnScreen(rectangle: Rect, immediate: Boolean): Boolean {
    // Returning false keeps ancestors from scrolling to the caret while editing.
    return if (ready && editable) false else super.requestRectangleOnScreen(rectangle, immediate)
  }

  /**
   * Nearest ScrollView or NestedScrollView ancestor, or null.
   */
  private fun scrollerAbove(): View? {
    var parent: ViewParent? = getParent()
    while (parent is View) {
      if (parent is ScrollView || parent is NestedScrollView) {
        return parent
      }
      parent = parent.getParent()
    }
    return null
  }

  /** Code boxes behind the glyphs, loading shimmers on top. */
  override fun onDraw(canvas: Canvas) {
    // Code boxes use the live layout or, before one exists, the measured one; the shimmer needs
    // the live layout.
    val text = editableText
    val laid = layout ?: measured
    if (text != null && laid != null) drawCodeBoxes(canvas, text, laid)
    // Boxes are drawn before super so the glyphs land on top of them; the shimmer is drawn after
    // so it covers the tiles.
    super.onDraw(canvas)
    val shown = layout
    if (text != null && shown != null) drawShimmer(canvas, text, shown)
  }

  private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

  /** Cached code block ranges; null until the next draw recomputes them. */
  private var codeRanges: List<IntArray>? = null

  /**
   * Fills a rounded box behind each code block range, using the text ink at 6% alpha.
   */
  private fun drawCodeBoxes(canvas: Canvas, text: Spanned, laid: Layout) {
    // Computed once and kept until a text change or a retag clears the cache.
    val ranges = codeRanges ?: CarryNoteBlockMapper.codeBlockRanges(text).also { codeRanges = it }
    if (ranges.isEmpty()) return
    boxPaint.color = CarryNoteBlockMapper.withAlpha(textInk, CarryNoteEditorGeometry.CODE_BOX_FILL_ALPHA)
    val inset = look.px(14f).roundToInt()
    val pad = look.px(CarryNoteEditorGeometry.CODE_BLOCK_PADDING_Y)
    val corner = look.px(CarryNoteEditorGeometry.CODE_BLOCK_CORNER_RADIUS)
    val body = text.toString()
    ranges.forEach { range ->
      if (range[1] > laid.text.length) return@forEach
      // l0 and l1 are the first and last layout lines the range covers.
      val l0 = laid.getLineForOffset(range[0])
      val l1 = laid.getLineForOffset(range[1])
      val lineEnds = body.indexOf('\n', range[0]).let { if (it < 0) body.length else it }
      // The box starts at the indent of the tag on the block's first line.
      val indent = CarryNoteBlockMapper.indentOfTag(
        CarryNoteBlockMapper.lineTagForLine(text, range[0], lineEnds),
      )
      // The top sits inset minus pad below the first line's top, and the bottom the same amount
      // above the last line's bottom.
      val top = extendedPaddingTop + laid.getLineTop(l0) + inset - pad
      val bottom = extendedPaddingTop + laid.getLineBottom(l1) - inset + pad
      val left = compoundPaddingLeft + look.px(indent)
      // The right edge reaches the code block's horizontal padding into the right padding.
      val right = width - compoundPaddingRight + look.px(CarryNoteEditorGeometry.CODE_BLOCK_PADDING_X)
      // Degenerate boxes are not drawn, for example a single line shorter than the inset trims.
      if (bottom <= top || right <= left) return@forEach
      canvas.drawRoundRect(left, top, right, bottom, corner, corner, boxPaint)
    }
  }

  /**
   * The cached ranges, or null until the next draw fills the cache.
   */
  fun codeRangesProbe(): List<IntArray>? = codeRanges

  private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val clip = Path()

  /** Time source for the shimmer sweep; replaceable in tests. */
  var shimmerClock: () -> Long = { SystemClock.uptimeMillis() }

  /**
   * Draws a moving gradient band over every loading tile, clipped to its rounded box. It keeps
   * invalidating while any tile is loading and motion is allowed.
   */
  private fun drawShimmer(canvas: Canvas, text: Spanned, laid: Layout) {
    val live = CarryNoteBlockMapper.tilesIn(text).filter { it.span.loading }
    if (live.isEmpty()) return
    // With the transition scale at zero, the band is not drawn and no further frame is requested.
    if (reduceMotion()) return
    // A band sweeping left to right once every 1.8 s.
    val t = -0.75f + (shimmerClock() % 1800L) / 1800f * 1.75f
    // t runs from -0.75 to 1 over a cycle. At 900 ms it is 0.125, so the band spans 12.5% to 87.5%
    // of the tile's width.
    val peak = CarryNoteBlockMapper.withAlpha(textInk, CarryNoteEditorGeometry.SKELETON_BAND_ALPHA)
    // Same colour at zero alpha, so the band fades out at both ends.
    val clear = peak and 0xffffff
    live.forEach { tile ->
      val box = tileBox(laid, tile) ?: return@forEach
      val save = canvas.save()
      clip.reset()
      clip.addRoundRect(box, tile.span.corner, tile.span.corner, Path.Direction.CW)
      // Clipping to the tile's rounded corners keeps the band inside the tile.
      canvas.clipPath(clip)
      shimmerPaint.shader = LinearGradient(
        box.left + box.width() * t,
        0f,
        box.left + box.width() * (t + 0.75f),
        0f,
        intArrayOf(clear, peak, clear),
        floatArrayOf(0f, 0.5f, 1f),
        Shader.TileMode.CLAMP,
      )
      canvas.drawRect(box, shimmerPaint)
      // Restores the clip before the next tile.
      canvas.restoreToCount(save)
    }
    // The shader is dropped, so the paint holds no gradient between frames.
    shimmerPaint.shader = null
    // Each frame schedules the next one while the view is attached, until no tile is loading.
    if (isAttachedToWindow) postInvalidateOnAnimation()
  }

  /** True when the system transition animation scale is set to zero. */
  private fun reduceMotion(): Boolean =
    try {
      // A comma decimal separator is turned into a point before parsing. A missing or unreadable
      // setting counts as motion on.
      Settings.Global.getString(context.contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE)
        ?.replace(',', '.')
        ?.toFloatOrNull() == 0f
    } catch (_: Exception) {
      false
    }

  /** A tile's box in view coordinates, or null when the layout does not reach it. */
  private fun tileBox(laid: Layout, tile: CarryNoteBlockMapper.Tile): RectF? {
    // The tile's box stands on the baseline of its line, at the character's horizontal position,
    // with the span's width and height.
    if (tile.index >= laid.text.length) return null
    val line = laid.getLineForOffset(tile.index)
    val left = compoundPaddingLeft + laid.getPrimaryHorizontal(tile.index)
    val bottom = (extendedPaddingTop + laid.getLineBaseline(line)).toFloat()
    return RectF(left, bottom - tile.span.height, left + tile.span.width, bottom)
  }

  // ── touch ───────────────────────────────────────────────────────────────

  private var pressedTile: CarryNoteBlockMapper.Tile? = null

  /** The link under the current press. */
  private var pressedLink: String? = null

  /** The check marker index under the current press, or -1. */
  private var pressedBox = -1

  /** Whether the current press is handled here instead of by the text field. */
  private var ownTouch = false
  /**
   * Down position, used for the slop check on move and up.
   */
  private var downX = 0f
  private var downY = 0f

  /** Set on down; the first move hands interception back to the parent. */
  private var detectScrollMovement = false

  /**
   * On down, the view claims a press on a tile, on a check marker while typing, or on a link while
   * reading. Claimed presses fire on up within the slop; all others fall through to the text
   * field.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        detectScrollMovement = true
        // The parent may not intercept until the first move, so the down reaches this view.
        parent?.requestDisallowInterceptTouchEvent(true)
        pressedTile = tileAt(event.x, event.y)
        // Check markers can be pressed only while typing, and links only while reading.
        pressedBox = if (pressedTile == null && typing()) checkBoxAt(event.x, event.y) else -1
        pressedLink = if (pressedTile == null && !typing()) linkAt(event.x, event.y) else null
        ownTouch = pressedTile != null || pressedLink != null || pressedBox >= 0
        downX = event.x
        downY = event.y
        // A claimed press returns true, so the text field does not start a selection.
        if (ownTouch) return true
      }
      MotionEvent.ACTION_MOVE -> {
        if (detectScrollMovement) {
          // The first move releases the parent again, so an enclosing scroller can take a drag.
          parent?.requestDisallowInterceptTouchEvent(false)
          detectScrollMovement = false
        }
        if (ownTouch) {
          // Past the slop the press is a drag, not a tap.
          if (hypot(event.x - downX, event.y - downY) > touchSlop) {
            // Past the slop every target is dropped, so up fires nothing.
            pressedTile = null
            pressedLink = null
            pressedBox = -1
          }
          return true
        }
      }
      MotionEvent.ACTION_UP -> {
        val tile = pressedTile
        val link = pressedLink
        val box = pressedBox
        if (ownTouch) {
          // The targets were copied first, because clearPress resets them.
          clearPress()
          if (hypot(event.x - downX, event.y - downY) <= touchSlop) {
            tile?.let { sayAttachmentTap(it) }
            link?.let { open(it) }
            // The toggle goes through the rules like a typed edit.
            if (box >= 0) toggleCheckAt(box)
          }
          return true
        }
      }
      MotionEvent.ACTION_CANCEL -> {
        // Only a claimed press is swallowed on cancel.
        if (ownTouch) {
          clearPress()
          return true
        }
      }
    }
    return super.onTouchEvent(event)
  }

  private fun clearPress() {
    pressedTile = null
    pressedLink = null
    pressedBox = -1
    ownTouch = false
  }

  /** The text index of the check marker under a press, or -1. */
  private fun checkBoxAt(x: Float, y: Float): Int {
    // Finds the line under the point and asks the rules for its check marker. A hit must lie in
    // the marker's horizontal span, widened 10 dp to the left, and within that line's height.
    val text = getEditableText() ?: return -1
    val laid = layout ?: measured ?: return -1
    // A layout built for a different length would give wrong offsets.
    if (text.isEmpty() || laid.text.length != text.length) return -1
    val localX = x - compoundPaddingLeft
    val localY = (y - extendedPaddingTop).toInt()
    if (localY < 0 || localY >= laid.height) return -1
    val anchor = laid.getOffsetForHorizontal(laid.getLineForVertical(localY), localX)
    // marker[0] is the marker's start and marker[0] + marker[1] its end, as used below; null means
    // the line has no marker.
    val marker = CarryNoteEditRules.checkMarkerOfLine(
      text, CarryNoteBlockMapper.lineAt(text.toString(), anchor),
    ) ?: return -1
    val line = laid.getLineForOffset(marker[0])
    val left = laid.getPrimaryHorizontal(marker[0])
    val right = laid.getPrimaryHorizontal(marker[0] + marker[1])
    // 10 dp of extra reach before the marker
    val margin = CarryNoteEditorGeometry.CHECK_BOX_TAP_SLOP * density
    // min and max handle right-to-left lines, where the right edge can lie left of the start.
    return if (localX >= min(left, right) - margin && localX < max(left, right) &&
      localY >= laid.getLineTop(line) && localY < laid.getLineBottom(line)
    ) marker[0] else -1
  }

  /** Flip the checked flag of the task line whose marker starts at [index]. */
  private fun toggleCheckAt(index: Int) {
    // Checked again, so the edit never runs on a read-only body.
    if (!typing()) return
    val text = getEditableText() ?: return
    val edit = CarryNoteEditRules.editTogglingCheckAt(index, text) ?: return
    commitEdit(edit, sayCaret = false)
  }

  /** The attachment tile with an id under a press; null if none. */
  private fun tileAt(x: Float, y: Float): CarryNoteBlockMapper.Tile? {
    // Only tiles with a non-empty attachment id can be tapped; the first tile whose box contains
    // the point wins.
    val text = getEditableText() ?: return null
    val laid = layout ?: measured ?: return null
    return CarryNoteBlockMapper.tilesIn(text).firstOrNull { tile ->
      !tile.span.attachment.attachmentId.isNullOrEmpty() &&
        tileBox(laid, tile)?.contains(x, y) == true
    }
  }

  /** The href of the link under a press, or null. */
  private fun linkAt(x: Float, y: Float): String? {
    // Finds the exact character under the point, then the innermost link covering it, taken as the
    // one that starts latest.
    val text = getEditableText() ?: return null
    val laid = layout ?: measured ?: return null
    val index = characterAt(laid, x, y) ?: return null
    return CarryNoteBlockMapper.spansNear(text, index, index + 1, CarryNoteLinkSpan::class.java)
      .filter { text.getSpanStart(it) <= index && text.getSpanEnd(it) > index }
      .maxByOrNull { text.getSpanStart(it) }
      ?.href as? String
  }

  /**
   * The character whose advance contains the point, or null. Layout's own
   * hit test clamps to the nearest character, so the advance is checked here.
   */
  private fun characterAt(laid: Layout, x: Float, y: Float): Int? {
    // Tests the nearest insertion point and the character before it, and returns the one whose
    // advance spans x. A press in empty space past the line end gives null.
    val localX = x - compoundPaddingLeft
    val localY = (y - extendedPaddingTop).toInt()
    if (localY < 0 || localY >= laid.height) return null
    val lineIndex = laid.getLineForVertical(localY)
    val lineStart = laid.getLineStart(lineIndex)
    val lineEnd = laid.getLineEnd(lineIndex)
    // For example, a press on the right half of character 3 makes the nearest insertion point 4,
    // so characters 3 and 4 are both tested.
    val offset = laid.getOffsetForHorizontal(lineIndex, localX)
    // The nearest insertion point may sit after the touched glyph.
    for (index in max(lineStart, offset - 1)..min(offset, lineEnd - 1)) {
      // A newline has no visible advance and is never hit.
      if (laid.text[index] == '\n') continue
      val start = laid.getPrimaryHorizontal(index)
      // The last character on a line ends at the line's right edge.
      val end = if (index + 1 < lineEnd) {
        laid.getPrimaryHorizontal(index + 1)
      } else {
        laid.getLineRight(lineIndex)
      }
      if (localX >= min(start, end) && localX < max(start, end)) return index
    }
    return null
  }

  /** Opens an http(s), mailto or tel link. */
  private fun open(href: String) {
    // Only hrefs beginning with http:, https:, mailto: or tel:, in any case, are opened; others
    // are ignored.
    if (!OPENABLE.containsMatchIn(href)) return
    // A host handler takes precedence, and then nothing is launched here.
    openLink?.let {
      it(href)
      return
    }
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
    // An activity is preferred. Starting from a bare context needs the NEW_TASK flag.
    val activity = activityOf(context)
    try {
      if (activity != null) activity.startActivity(intent)
      else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
      // no handler for the scheme
    } catch (_: SecurityException) {
      // not allowed to start it
    }
  }

  // ── reading vs. typing ──────────────────────────────────────────────────

  private fun typing() = editable

  /** Outside editing the body is announced as plain text. */
  override fun getAccessibilityClassName(): CharSequence =
    if (typing()) super.getAccessibilityClassName() else TextView::class.java.name

  /** Paste always pastes plain text. */
  override fun onTextContextMenuItem(id: Int): Boolean =
    super.onTextContextMenuItem(if (id == android.R.id.paste) android.R.id.pasteAsPlainText else id)

  /**
   * Only text MIME types are registered, and receive() filters the payload anyway.
   */
  private fun listenForContent() =
    ViewCompat.setOnReceiveContentListener(this, arrayOf("text/*")) { _, payload -> receive(payload) }

  /**
   * Strips media items from incoming content, keeping any text they carry.
   * A clipboard paste that dropped media is reported to JS.
   */
  private fun receive(payload: ContentInfoCompat): ContentInfoCompat? {
    // Rewrites a paste or drop: media items are removed but their text or HTML is kept, and a
    // clipboard paste that lost media raises topPasteMedia. Returning null consumes the payload,
    // so nothing is inserted while reading.
    if (!ready || !typing()) return null
    val clip = payload.clip
    val textItems = ArrayList<ClipData.Item>()
    var suppressed = 0
    for (index in 0 until clip.itemCount) {
      val item = clip.getItemAt(index) ?: continue
      if (!item.isMediaItem()) textItems.add(item) else {
        suppressed++
        if (item.text != null || item.htmlText != null) {
          textItems.add(ClipData.Item(item.text, item.htmlText))
        }
      }
    }
    // No item was media, so the payload passes through unchanged.
    if (suppressed == 0) return payload
    if (payload.source == ContentInfoCompat.SOURCE_CLIPBOARD) {
      // suppressedText is true when no text survived the filtering.
      say("topPasteMedia", mapOf("itemCount" to suppressed, "suppressedText" to textItems.isEmpty()))
    }
    // Only media and no text: the payload is consumed and nothing is inserted.
    if (textItems.isEmpty()) return null
    // ClipData is created with the first item, then the rest are added in order.
    val rewritten = ClipData(clip.description, textItems.first()).apply {
      for (index in 1 until textItems.size) addItem(textItems[index])
    }
    return ContentInfoCompat.Builder(payload).setClip(rewritten).build()
  }

  /** Pastes the clipboard's text over the selection, skipping media items. */
  fun recoverSuppressedPaste() {
    // Replaces the selection through the Editable, so the watcher records the change and settle()
    // reports it like typing.
    if (!editable) return
    val text = editableText ?: return
    val manager =
      context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return
    val clip = manager.primaryClip ?: return
    val pasted = plainTextOf(clip)
    if (pasted.isEmpty()) return
    // The selection ends are ordered and clamped. For example, a reversed 8..3 pastes over 3..8,
    // and a negative end becomes 0.
    val selectedStart = max(0, min(selectionStart, selectionEnd)).coerceAtMost(text.length)
    val selectedEnd = max(0, max(selectionStart, selectionEnd)).coerceIn(selectedStart, text.length)
    BaseInputConnection.removeComposingSpans(text)
    text.replace(selectedStart, selectedEnd, pasted)
    // The caret lands after the pasted text.
    setSelection((selectedStart + pasted.length).coerceAtMost(text.length))
    if (isFocused) restartKeyboard()
  }

  /**
   * Joins the text of every item with newlines, skipping empty ones. A media item contributes only
   * its text or HTML.
   */
  private fun plainTextOf(clip: ClipData): String =
    (0 until clip.itemCount).mapNotNull { i ->
      clip.getItemAt(i)?.let {
        if (!it.isMediaItem()) it.coerceToText(context)
        // Of a media item only its text and html are used.
        else if (it.text != null || it.htmlText != null) {
          ClipData.Item(it.text, it.htmlText).coerceToText(context)
        } else null
      }
    }.filter { it.isNotEmpty() }.joinToString("\n") { it.toString() }

  private fun ClipData.Item.isMediaItem(): Boolean {
    val uri = uri ?: return false
    val type = try {
      context.contentResolver.getType(uri)
    } catch (_: Exception) {
      null
    } ?: "application/octet-stream"
    return !type.startsWith("text/")
  }

  // ── commands ────────────────────────────────────────────────────────────

  fun focusBody() {
    if (!editable) return
    // The keyboard is shown only in touch mode, when focus was granted and soft input on focus is
    // on.
    if (requestFocus(View.FOCUS_DOWN, null) && isInTouchMode && showSoftInputOnFocus) {
      inputMethods?.showSoftInput(this, 0)
    }
  }

  /**
   * The caret is set both before and after focusing, because focusing may move the selection.
   */
  fun focusAtEnd() {
    if (!editable) return
    setSelection(length())
    focusBody()
    setSelection(length())
  }

  fun blurBody() {
    if (!isFocused) return
    // On API 28 and below, block descendants while clearing so focus does not jump to another view.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && isInTouchMode) {
      val group = rootView as? ViewGroup
      if (group != null) {
        val state = group.descendantFocusability
        // Focusable descendants of the root are blocked only for the clearFocus call, and the
        // previous setting is restored right after.
        group.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        clearFocus()
        group.descendantFocusability = state
      } else {
        clearFocus()
      }
    } else {
      clearFocus()
    }
    // The keyboard is hidden whichever path cleared focus.
    inputMethods?.hideSoftInputFromWindow(windowToken, 0)
  }

  /**
   * Toggles [mark] on the selection. With a collapsed caret the mark is armed
   * for the next typed text instead.
   */
  fun toggleMark(mark: String) {
    // With a range, toggles the mark across its markable parts. With a caret, arms or disarms it
    // in pendingMarks at the caret. Code lines ignore marks.
    if (!editable) return
    val text = editableText ?: return
    val from = max(0, min(selectionStart, selectionEnd))
    val to = max(0, max(selectionStart, selectionEnd))
    if (caretLineIsCode(text, from)) return

    if (from == to) {
      // Starts from the marks typing at this caret would get, so toggling twice disarms the mark.
      val current = typingMarksAt(text, from)
      val armed = current.any { it is NoteMark.Simple && it.name == mark }
      val next = if (armed) {
        current.filterNot { it is NoteMark.Simple && it.name == mark }
      } else {
        current + NoteMark.Simple(mark)
      }
      // The mapper normalises the list, and only simple marks are kept as pending.
      pendingMarks = CarryNoteBlockMapper.normalized(next).filterIsInstance<NoteMark.Simple>()
      pendingAt = from
      saidSelection = false
      // Reported at once, so the armed marks show before anything is typed.
      onSelectionChanged(selectionStart, selectionEnd)
      return
    }
    // Splits the selection into the parts that can carry marks.
    val ranges = CarryNoteBlockMapper.markableRanges(text, from, to)
    // Already marked everywhere: the toggle removes it.
    val active = ranges.isNotEmpty() && ranges.all { range ->
      (range[0] until range[1]).all { i ->
        CarryNoteBlockMapper.marksAt(text, i).any { it is NoteMark.Simple && it.name == mark }
      }
    }
    // For example, a mark on half of the selection makes active false, so the whole selection gets
    // it; a second toggle finds it on every character and removes it.
    editMarks(text, from, to) {
      ranges.forEach { (start, end) ->
        CarryNoteBlockMapper.setMark(text, start, end, mark, !active)
      }
    }
  }

  /** Wraps or unwraps the selected lines in a code block. */
  fun toggleCodeBlock() {
    if (!editable) return
    val text = editableText ?: return
    val sel0 = max(0, min(selectionStart, selectionEnd))
    val sel1 = max(0, max(selectionStart, selectionEnd))
    // The selection ends are ordered and clamped to zero, and the edit is committed with a caret
    // report.
    commitEdit(CarryNoteEditRules.editTogglingCodeBlock(text, sel0, sel1) ?: return, true)
  }

  /**
   * Builds an image block for the id and inserts it at the selection start.
   */
  fun insertImage(attachmentId: String) = insertAttachmentBlock(
    JSONObject().put("type", "image").put("attachmentId", attachmentId),
  )

  /**
   * Builds a file chip block carrying the name, size and MIME type.
   */
  fun insertFileChip(attachmentId: String, fileName: String, fileSize: Int, fileMime: String) =
    insertAttachmentBlock(
      JSONObject()
        .put("type", "fileChip")
        .put("attachmentId", attachmentId)
        .put("fileName", fileName)
        .put("fileSize", fileSize)
        .put("fileMime", fileMime),
    )

  /**
   * The rules decide where the block goes; a null edit leaves the text untouched.
   */
  private fun insertAttachmentBlock(block: JSONObject) {
    if (!editable) return
    val text = editableText ?: return
    val selected = max(0, min(selectionStart, selectionEnd))
    val edit = CarryNoteEditRules.editInsertingAttachment(block, text, selected) ?: return
    commitEdit(edit, sayCaret = false)
  }

  /**
   * Removes the block with this id through the rules; nothing happens when they return no edit.
   */
  fun removeAttachmentBlock(attachmentId: String) {
    if (!editable) return
    val text = editableText ?: return
    val selected = max(0, min(selectionStart, selectionEnd))
    val edit = CarryNoteEditRules.editRemovingAttachment(attachmentId, text, selected) ?: return
    commitEdit(edit, sayCaret = false)
  }

  /** Links the selection to [href]. */
  fun setLink(href: String) {
    // A link needs a range outside code, and each markable part gets the href.
    if (!editable) return
    val text = editableText ?: return
    val from = max(0, min(selectionStart, selectionEnd))
    val to = max(0, max(selectionStart, selectionEnd))
    if (from == to || caretLineIsCode(text, from)) return
    val ranges = CarryNoteBlockMapper.markableRanges(text, from, to)
    editMarks(text, from, to) {
      ranges.forEach { (start, end) -> CarryNoteBlockMapper.setLink(text, start, end, href) }
    }
  }

  /**
   * Runs a span edit on `[start, end)` outside the watcher, ending any
   * composition first, then restyles and reports it.
   */
  private inline fun editMarks(text: Editable, start: Int, end: Int, write: () -> Unit) {
    // Ends any active composition and drops armed marks, then writes the spans and restyles the
    // range with applying set. Afterwards it restarts the keyboard if it was composing and reports
    // the blocks and the selection.
    val composing = BaseInputConnection.getComposingSpanStart(text) >= 0
    if (composing) BaseInputConnection.removeComposingSpans(text)
    clearPending()
    applying = true
    try {
      write()
      CarryNoteBlockMapper.restyle(text, start, end, look)
    } finally {
      applying = false
    }
    if (composing && isFocused) restartKeyboard()
    sayEdit(text)
    saidSelection = false
    onSelectionChanged(selectionStart, selectionEnd)
  }

  /** Makes the keyboard start a fresh input session at the caret. */
  private fun restartKeyboard() {
    // Counts the restart and records whether the caret is in code, so onSelectionChanged can tell
    // when capitalisation must switch.
    inputRestarts++
    keyboardInCode = caretInCode()
    inputMethods?.restartInput(this)
  }

  /**
   * Incremented by restartKeyboard and read through inputRestartsProbe.
   */
  private var inputRestarts = 0

  fun inputRestartsProbe() = inputRestarts

  /** Lets go of focus, the keyboard and any pending press or marks. */
  fun release() {
    // Blurs only when focused; the press and any armed marks are cleared either way.
    if (isFocused) blurBody()
    clearPress()
    clearPending()
  }

  /**
   * Makes a layout available for the current text and width: the live one
   * when it is current, otherwise a [StaticLayout] built with the view's
   * settings. False when the view has no width yet.
   */
  private fun measureBody(): Boolean {
    // Clears measured when the live DynamicLayout holds this exact text object at this width;
    // otherwise it builds a StaticLayout. Callers read measured first and fall back to layout.
    val w = width - compoundPaddingLeft - compoundPaddingRight
    if (w <= 0) return false
    val text: CharSequence = editableText ?: ""
    val live = layout
    if (live is DynamicLayout && live.text === text && live.width == w) {
      measured = null
      return true
    }
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, w)
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
      .setIncludePad(includeFontPadding)
      .setBreakStrategy(breakStrategy)
      .setHyphenationFrequency(hyphenationFrequency)
      .setJustificationMode(justificationMode)
    // Each setter is gated to the API level that added it and copies the view's own value, so the
    // measured height matches the drawn text.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setUseLineSpacingFromFallbacks(isFallbackLineSpacing)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setTextDirection(textDirectionHeuristic)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      builder.setLineBreakConfig(
        LineBreakConfig.Builder()
          .setLineBreakStyle(lineBreakStyle)
          .setLineBreakWordStyle(lineBreakWordStyle)
          .build(),
      )
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      builder.setUseBoundsForWidth(useBoundsForWidth)
      builder.setMinimumFontMetrics(minimumFontMetrics)
    }
    measured = builder.build()
    return true
  }

  /** The drawn height in pixels including padding, or -1 without a layout. */
  fun drawnHeightProbe(): Int =
    layout?.let { extendedPaddingTop + it.height + extendedPaddingBottom } ?: -1

  /** Reports the content height in dp when it moved by half a dp or more. */
  private fun sayContentSize() {
    // The height includes the extended top and bottom padding, in dp. For example, after a report
    // of 120.0, a new 120.3 is skipped and 120.6 is sent.
    if (!ready || !measureBody()) return
    val drawn = measured ?: layout ?: return
    val height = (extendedPaddingTop + drawn.height + extendedPaddingBottom) / density
    if (abs(height - saidHeight) < 0.5f) return
    // saidHeight moves only when someone heard the event, so a height nobody heard is tried again
    // on a later call.
    if (say("topContentSizeChange", mapOf("height" to height.toDouble()))) saidHeight = height
  }

  /** Each attachment's tile box by attachment id. */
  fun tileProbe(): Map<String, RectF> {
    // Maps each attachment id to its tile box in view pixels. Tiles without an id, or beyond the
    // layout, are left out.
    val text = getEditableText() ?: return emptyMap()
    val laid = layout ?: measured ?: return emptyMap()
    return CarryNoteBlockMapper.tilesIn(text).mapNotNull { tile ->
      val id = tile.span.attachment.attachmentId ?: return@mapNotNull null
      tileBox(laid, tile)?.let { id to it }
    }.toMap()
  }

  /**
   * Reports the tapped tile in window dp, together with every media tile's frame and the enclosing
   * viewport.
   */
  private fun sayAttachmentTap(tile: CarryNoteBlockMapper.Tile) {
    val laid = layout ?: measured ?: return
    val box = tileBox(laid, tile) ?: return
    val a = tile.span.attachment
    // Positions are reported in window coordinates, in dp.
    val origin = IntArray(2)
    getLocationInWindow(origin)
    // Frames are gathered only when the tapped tile is a media tile; otherwise an empty array is
    // sent.
    val imageFrames = if (a.isMediaTile()) mediaFramesJson(laid, origin) else "[]"
    val viewport = viewportInWindow()
    say(
      "topAttachmentTap",
      mapOf(
        "attachmentId" to (a.attachmentId ?: ""), "kind" to a.type,
        "x" to ((origin[0] + box.left) / density).toDouble(),
        "y" to ((origin[1] + box.top) / density).toDouble(),
        "width" to (box.width() / density).toDouble(),
        "height" to (box.height() / density).toDouble(),
        "imageFramesJson" to imageFrames,
        "viewportY" to (viewport[0] / density).toDouble(),
        "viewportHeight" to (viewport[1] / density).toDouble(),
      ),
    )
  }

  /** The window frames of every media tile with an id, as a JSON array. */
  private fun mediaFramesJson(laid: Layout, origin: IntArray): String {
    // Each media tile with an id becomes id, x, y, width and height in window dp, plus a radius of
    // 10 for video chips or 0 otherwise.
    val text = editableText ?: return "[]"
    return JSONArray().apply {
      CarryNoteBlockMapper.tilesIn(text).forEach { tile ->
        val attachment = tile.span.attachment
        val id = attachment.attachmentId
        if (!attachment.isMediaTile() || id.isNullOrEmpty()) return@forEach
        val box = tileBox(laid, tile) ?: return@forEach
        put(
          JSONObject()
            .put("id", id)
            .put("x", ((origin[0] + box.left) / density).toDouble())
            .put("y", ((origin[1] + box.top) / density).toDouble())
            .put("width", (box.width() / density).toDouble())
            .put("height", (box.height() / density).toDouble())
            .put("radius", if (attachment.isVideoChip) 10.0 else 0.0),
        )
      }
    }.toString()
  }

  /** The enclosing scroller's top and height in the window, else the root's. */
  private fun viewportInWindow(): IntArray {
    // Returns the top and the height in window pixels: the enclosing scroller's, or else 0 and the
    // root's height.
    scrollerAbove()?.let {
      val window = IntArray(2)
      it.getLocationInWindow(window)
      return intArrayOf(window[1], it.height)
    }
    return intArrayOf(0, rootView?.height ?: height)
  }

  // ── events ──────────────────────────────────────────────────────────────

  private fun sayEdit(text: Spanned) {
    // Reads the blocks back from the current text and reports them.
    sayEditBlocks(CarryNoteBlockMapper.blocksFrom(text))
  }

  /**
   * The selection is sent ordered and clamped to zero; for example, -1..-1 becomes 0..0.
   */
  private fun sayEditBlocks(blocks: JSONArray) {
    say(
      "topEditIntent",
      mapOf(
        "blocksJson" to blocks.toString(),
        "selectionStart" to max(0, min(selectionStart, selectionEnd)),
        "selectionEnd" to max(0, max(selectionStart, selectionEnd)),
      ),
    )
  }

  /** Emits an event; true when anything could hear it. */
  private fun say(name: String, body: Map<String, Any>): Boolean {
    // The callback hears every event first. Dispatch needs a ReactContext in the context wrapper
    // chain and an event dispatcher. Returns true after dispatch, or when the callback is set.
    val heard = overheard
    heard?.invoke(name, body)
    val reactContext = reactContextOf(context) ?: return heard != null
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return heard != null
    dispatcher.dispatchEvent(
      CarryNoteEditorEvent(UIManagerHelper.getSurfaceId(this), id, name, body),
    )
    return true
  }

  override fun isLayoutRequested(): Boolean = false

  /** True while the view changes its own text; the watcher ignores those changes. */
  private var applying = false
  /**
   * Whether the current input session started with the caret in code. onSelectionChanged compares
   * against it.
   */
  private var keyboardInCode = false

  /**
   * Inside code, sentence capitalisation is removed from the input type and the initial caps mode.
   * Every connection is wrapped, so keyboard text passes through the rules.
   */
  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val connection = super.onCreateInputConnection(outAttrs) ?: return null
    keyboardInCode = ready && caretInCode()
    // No auto-capitalisation inside code.
    if (keyboardInCode) {
      outAttrs.inputType = outAttrs.inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES.inv()
      outAttrs.initialCapsMode = 0
    }
    return RulesConnection(connection)
  }

  /** Routes newline, space and deletions from the keyboard through the editing rules. */
  private inner class RulesConnection(target: InputConnection) : InputConnectionWrapper(target, true) {
    /**
     * Inside code, no caps mode is reported.
     */
    override fun getCursorCapsMode(reqModes: Int): Int {
      if (ready && caretInCode()) return 0
      return super.getCursorCapsMode(reqModes)
    }

    /**
     * Newline, space and empty commits are offered to the rules first. A longer commit ending in a
     * newline, or in a space that would open a shortcut, is split: the word commits normally and
     * its last key goes through the rules.
     */
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
      if (text != null) {
        val commit = text.toString()
        val opens = when {
          commit == "\n" -> true
          commit == " " -> true
          commit == "" -> true
          else -> false
        }
        if (opens && imeTyped(commit)) return true
        // A word committed together with a trailing newline, or with a space that
        // completes a shortcut: commit the word, then replay the last key through the rules.
        val last = commit.lastOrNull()
        val firstBreak = commit.indexOf('\n', 0)
        // Allowed only when no newline comes before the last character. For example, hello plus a
        // newline commits hello and replays the newline, while a commit with an inner newline is
        // committed whole.
        val replaysLastKey = commit.length > 1 && (firstBreak < 0 || firstBreak >= commit.length - 1) &&
          (last == '\n' || (last == ' ' && opensAShortcut(commit.dropLast(1))))
        if (replaysLastKey) {
          super.commitText(commit.dropLast(1), 1)
          // When the rules decline the replayed key, it is committed plainly.
          if (imeTyped(last.toString())) return true
          return super.commitText(last.toString(), newCursorPosition)
        }
      }
      return super.commitText(text, newCursorPosition)
    }

    /** Whether the current line with [word] appended opens a list or a code fence. */
    private fun opensAShortcut(word: String): Boolean {
      // The line runs from its start to the composition start, or to the caret when nothing is
      // composing, because the composing text is what word replaces.
      val text = getEditableText() ?: return false
      val caret = BaseInputConnection.getComposingSpanStart(text)
        .takeIf { it >= 0 } ?: min(selectionStart, selectionEnd)
      if (caret < 0) return false
      val body = text.toString()
      // On the first line lastIndexOf returns -1, so lineStart becomes 0.
      val lineStart = body.lastIndexOf('\n', caret - 1) + 1
      val line = body.substring(lineStart, caret) + word
      return CarryNoteEditRules.isListOpening(line) ||
        CarryNoteEditRules.isCodeFence(line)
    }

    override fun deleteSurroundingText(before: Int, after: Int): Boolean {
      // Deletions the rules decline fall through to the default handler.
      if (imeDelete(before, after, codePoints = false)) return true
      return super.deleteSurroundingText(before, after)
    }

    override fun deleteSurroundingTextInCodePoints(before: Int, after: Int): Boolean {
      if (imeDelete(before, after, codePoints = true)) return true
      return super.deleteSurroundingTextInCodePoints(before, after)
    }
  }

  /**
   * False without text or without a selection.
   */
  private fun caretInCode(): Boolean {
    val text = getEditableText() ?: return false
    val caret = min(selectionStart, selectionEnd)
    return caret >= 0 && caretLineIsCode(text, caret)
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // The rules get the key first, and only while typing.
    if (ready && typing() && keyMadeByRules(keyCode, event)) return true
    return super.onKeyDown(keyCode, event)
  }

  /** Hardware keys that the editing rules handle: enter, space, delete and forward delete. */
  private fun keyMadeByRules(keyCode: Int, event: KeyEvent): Boolean {
    // Only unmodified or shift-only keys are taken.
    if (!event.hasNoModifiers() && !event.hasModifiers(KeyEvent.META_SHIFT_ON)) return false
    val text = getEditableText() ?: return false
    val from = min(selectionStart, selectionEnd)
    val to = max(selectionStart, selectionEnd)
    if (from < 0) return false
    return when (keyCode) {
      KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
        // An editor action key is left to the framework.
        (event.flags and KeyEvent.FLAG_EDITOR_ACTION) == 0 &&
          madeByRules(from, to, "\n")
      }
      KeyEvent.KEYCODE_SPACE -> madeByRules(from, to, " ")
      KeyEvent.KEYCODE_DEL -> when {
        to > from -> madeByRules(from, to, "")
        // Backspace at offset 0 uses its own start rule.
        from == 0 -> madeAtStartByRules()
        else -> {
          // Removes one code point, so a surrogate pair removes two chars.
          val removed = from - Character.charCount(Character.codePointBefore(text, from))
          madeByRules(removed, from, "")
        }
      }
      KeyEvent.KEYCODE_FORWARD_DEL -> when {
        to > from -> madeByRules(from, to, "")
        // Forward delete at the end falls through to the default handler.
        from >= text.length -> false
        else -> {
          val removed = Character.charCount(Character.codePointAt(text, from))
          madeByRules(from, from + removed, "")
        }
      }
      else -> false
    }
  }

  /** Text the keyboard typed over the composition, or else over the selection. */
  private fun imeTyped(typed: String): Boolean {
    // The replaced range is the composition when there is one, else the selection, in order. An
    // empty commit over a collapsed caret replaces nothing and is declined.
    if (!ready || !typing()) return false
    val text = getEditableText() ?: return false
    val composingStart = BaseInputConnection.getComposingSpanStart(text)
    val composingEnd = BaseInputConnection.getComposingSpanEnd(text)
    val earlier = if (composingStart >= 0 && composingEnd >= 0) composingStart else selectionStart
    val later = if (composingStart >= 0 && composingEnd >= 0) composingEnd else selectionEnd
    val from = minOf(earlier, later)
    val to = maxOf(earlier, later)
    if (from < 0 || (typed.isEmpty() && from == to)) return false
    return madeByRules(from, to, typed)
  }

  /**
   * Handles only a collapsed caret with deletion on one side; mixed or zero counts go to the
   * default handler.
   */
  private fun imeDelete(before: Int, after: Int, codePoints: Boolean): Boolean {
    if (!ready || !typing()) return false
    val text = getEditableText() ?: return false
    val caret = selectionStart
    if (caret < 0 || caret != selectionEnd) return false
    return when {
      before > 0 && after == 0 -> {
        // Backspace at 0 uses the same start rule as the hardware key.
        if (caret == 0) return madeAtStartByRules()
        // Counts in code points or in chars, as the keyboard asked; both clamp at the text bounds.
        val from = if (codePoints) offsetByCodePoints(text, caret, -before)
          else max(0, caret - before)
        madeByRules(from, caret, "")
      }
      before == 0 && after > 0 -> {
        // There is nothing after the caret to delete.
        if (caret >= text.length) return false
        val to = if (codePoints) offsetByCodePoints(text, caret, after)
          else min(text.length, caret + after)
        madeByRules(caret, to, "")
      }
      else -> false
    }
  }

  /**
   * Steps over whole code points and stops at either end. For example, in a text of "a" plus one
   * surrogate-pair emoji, one step back from 3 lands at 1.
   */
  private fun offsetByCodePoints(text: CharSequence, from: Int, count: Int): Int {
    var offset = from
    if (count < 0) repeat(-count) {
      if (offset > 0) offset -= Character.charCount(Character.codePointBefore(text, offset))
    } else repeat(count) {
      if (offset < text.length) offset += Character.charCount(Character.codePointAt(text, offset))
    }
    return offset
  }

  /** Replaces `[from, to)` through the editing rules; false when the rules do not apply. */
  private fun madeByRules(from: Int, to: Int, replacement: String): Boolean {
    // Returns false when the rules give no edit, so the caller applies the change itself.
    val text = getEditableText() ?: return false
    // A deletion consumes the pending shortcut.
    val pending = shortcut
    // The pending value read above is still handed to the rules for this deletion.
    if (replacement.isEmpty() && to > from) shortcut = null
    val edit = CarryNoteEditRules.editReplacing(
      from, to, replacement, text,
      min(selectionStart, selectionEnd), max(selectionStart, selectionEnd), pending,
    ) ?: return false
    commitEdit(edit, sayCaret = true)
    return true
  }

  /** Backspace at the very start of the text. */
  private fun madeAtStartByRules(): Boolean {
    // Consumes any pending shortcut, as other deletions do.
    val text = getEditableText() ?: return false
    val pending = shortcut
    shortcut = null
    val edit = CarryNoteEditRules.editForBackspaceAtStart(text, pending) ?: return false
    commitEdit(edit, sayCaret = true)
    return true
  }

  /** The shortcut the last rules edit typed, while the caret stays where it left it. */
  private var shortcut: CarryNoteShortcut? = null

  /** Cleans up after a plain text change and reports it. */
  private fun settle(text: Editable, made: Change) {
    // The inserted range [start, end) is clamped to the current text. For example, typing one char
    // at 4 gives 4..5, and a pure deletion gives an empty range.
    val start = made.start.coerceIn(0, text.length)
    val end = (made.start + made.count).coerceIn(start, text.length)
    applying = true
    try {
      // Two lines were joined: the joined line takes a tag merged from both.
      made.joinTag?.let { nominal ->
        val body = text.toString()
        // The joined line is the one holding the end of the change. The remembered tag is merged
        // there with the tag the line has now.
        val next = CarryNoteBlockMapper.lineAt(body, end)
        val kept = CarryNoteBlockMapper.lineTagForLine(text, next[0], next[1])
        CarryNoteBlockMapper.setLineTag(text, next[0], next[1], CarryNoteBlockMapper.joinedTag(nominal, kept))
      }
      if (end > start) {
        // Inserted text loses foreign styling and takes the armed marks.
        scrub(text, start, end)
        pendingMarks?.let { applyMarks(text, start, end, it) }
      } else {
        // A pure deletion disarms the marks.
        clearPending()
      }
      CarryNoteBlockMapper.restyle(text, start, end, look)
    } finally {
      applying = false
    }
    // Pending marks follow the caret past the inserted text.
    if (pendingMarks != null) pendingAt = end
    // Reports the blocks read back from the text, then the height.
    sayEdit(text)
    sayContentSize()
  }

  /**
   * Drops foreign styling spans that came in with inserted text; the view's
   * own spans and the composing span stay.
   */
  private fun scrub(text: Editable, start: Int, end: Int) {
    // Only styling span types are dropped; the view's own spans and any composing span are kept.
    text.getSpans(start, end, Any::class.java).forEach { span ->
      if (span.isOwnSpan()) return@forEach
      if ((text.getSpanFlags(span) and Spanned.SPAN_COMPOSING) != 0) return@forEach
      if (span is MetricAffectingSpan || span is ForegroundColorSpan ||
        span is BackgroundColorSpan || span is ParagraphStyle
      ) text.removeSpan(span)
    }
  }

  /** Sets every simple mark on `[start, end)` to exactly [marks]. */
  private fun applyMarks(text: Spannable, start: Int, end: Int, marks: List<NoteMark>) {
    // Each mark in SIMPLE_MARK_ORDER is set on or off, so every markable part ends with exactly
    // the named marks.
    val names = marks.filterIsInstance<NoteMark.Simple>().map { it.name }.toSet()
    CarryNoteBlockMapper.markableRanges(text, start, end).forEach { (from, to) ->
      CarryNoteBlockMapper.SIMPLE_MARK_ORDER.forEach { mark ->
        CarryNoteBlockMapper.setMark(text, from, to, mark, mark in names)
      }
    }
  }

  /** Marks armed for the next typed text at [pendingAt]. */
  private var pendingMarks: List<NoteMark>? = null
  /**
   * Text offset the armed marks belong to, or -1.
   */
  private var pendingAt = -1

  /**
   * Disarms the pending marks.
   */
  private fun clearPending() {
    pendingMarks = null
    pendingAt = -1
  }

  /** The pending list is valid only AT the position it was armed for. */
  private fun typingMarksAt(text: Spanned, caret: Int): List<NoteMark> =
    pendingMarks?.takeIf { pendingAt == caret } ?: CarryNoteBlockMapper.marksForTypingAt(text, caret)

  /**
   * Losing focus disarms marks. While typing, focus changes are reported; while reading, gaining
   * focus hides the keyboard.
   */
  override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect)
    if (ready) {
      if (!focused) clearPending()
      if (typing()) say(if (focused) "topEditorFocus" else "topEditorBlur", emptyMap())
      else if (focused) inputMethods?.hideSoftInputFromWindow(windowToken, 0)
    }
  }

  /**
   * Armed marks are cleared once the selection leaves pendingAt or becomes a range, even for moves
   * the view makes itself. The shortcut, the keyboard restart and the report apply only to other
   * moves.
   */
  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    if (!ready) return
    if (pendingMarks != null && (selStart != selEnd || selStart != pendingAt)) clearPending()
    if (applying) return
    // Moving the caret ends the shortcut's chance to be undone.
    shortcut?.let { if (selStart != selEnd || selStart != it.caret) shortcut = null }
    // Entering or leaving code switches the keyboard's capitalisation.
    if (isFocused && typing() && caretInCode() != keyboardInCode) restartKeyboard()
    // A selection that was already reported and heard is not sent again.
    if (saidSelection && selStart == saidStart && selEnd == saidEnd) return
    if (saySelection(selStart, selEnd)) {
      saidSelection = true
      saidStart = selStart
      saidEnd = selEnd
    }
  }

  /** Reports the selection, its active marks and link, and the caret line's position. */
  private fun saySelection(selStart: Int, selEnd: Int): Boolean {
    // Collects the active mark names: marks armed at 0 in an empty text, typing marks at a caret,
    // or the marks of the first selected character. A code line reports only codeBlock.
    val text = getEditableText() ?: return false
    val start = max(0, min(selStart, selEnd))
    val end = max(0, max(selStart, selEnd))

    val marks = when {
      // An empty text has no character to read, so only marks armed at 0 count.
      text.isEmpty() -> pendingMarks?.takeIf { pendingAt == 0 }.orEmpty()
      end == start -> typingMarksAt(text, start)
      else -> CarryNoteBlockMapper.marksAt(text, start.coerceAtMost(text.length - 1))
    }.filterIsInstance<NoteMark.Simple>().mapTo(mutableListOf()) { it.name }

    if (caretLineIsCode(text, start)) {
      marks.clear()
      marks.add("codeBlock")
    }

    // A collapsed caret reads the link of the character before it.
    val probe = when {
      text.isEmpty() -> -1
      // For example, a caret at 5 reads index 4, a range from 5 reads index 5, and a caret at 0
      // reads index 0.
      end == start && start > 0 -> min(start - 1, text.length - 1)
      else -> min(start, text.length - 1)
    }
    val link = if (probe < 0) "" else linkHrefAt(text, probe)

    // The measured layout is preferred when present, because it matches the current text.
    val drawn: Layout? = if (measureBody()) measured ?: layout else null
    val caretY: Float
    val caretHeight: Float
    // caretY is the caret line's top including the top padding, and caretHeight is that line's
    // height, both in dp; both are zero without a layout.
    if (drawn != null && start <= drawn.text.length) {
      val line = drawn.getLineForOffset(start)
      caretY = (extendedPaddingTop + drawn.getLineTop(line)) / density
      caretHeight = (drawn.getLineBottom(line) - drawn.getLineTop(line)) / density
    } else {
      caretY = 0f
      caretHeight = 0f
    }

    return say(
      "topSelectionChange",
      mapOf(
        "selectionStart" to start, "selectionEnd" to end,
        "activeMarks" to marks.joinToString(","), "activeLink" to link,
        "caretY" to caretY.toDouble(), "caretHeight" to caretHeight.toDouble(),
      ),
    )
  }

  /** The href of the innermost link covering [index], or "". */
  private fun linkHrefAt(text: Spanned, index: Int): String =
    CarryNoteBlockMapper.spansNear(text, index, index + 1, CarryNoteLinkSpan::class.java)
      .filter { text.getSpanStart(it) <= index && text.getSpanEnd(it) > index }
      .maxByOrNull { text.getSpanStart(it) }
      ?.href as? String ?: ""

  /**
   * Whether the last report was heard. Together with saidStart and saidEnd, it suppresses repeat
   * reports.
   */
  private var saidSelection = false
  private var saidStart = 0
  private var saidEnd = 0

  /**
   * True when the line containing at is a code line.
   */
  private fun caretLineIsCode(text: Spanned, at: Int): Boolean {
    val line = CarryNoteBlockMapper.lineAt(text.toString(), at)
    return CarryNoteBlockMapper.isCodeLine(text, line[0], line[1])
  }

  private companion object {
    /**
     * Fraction of the text ink used for the placeholder fallback.
     */
    const val PLACEHOLDER_ALPHA = 0.3f
    const val SELECTION_ALPHA = 102

    val DEFAULT_TEXT = Color.BLACK
    val DEFAULT_ACCENT = Color.rgb(0, 122, 255)
    /**
     * Anchored at the start and case-insensitive.
     */
    val OPENABLE = Regex("^(https?:|mailto:|tel:)", RegexOption.IGNORE_CASE)

    /**
     * Empty or malformed JSON gives null.
     */
    fun parseObject(json: String): JSONObject? {
      if (json.isEmpty()) return null
      return try {
        JSONObject(json)
      } catch (_: JSONException) {
        null
      }
    }

    /**
     * Anything but a JSON array, including an object or malformed text, becomes an empty array.
     */
    fun parseBlocks(json: String): Any {
      if (json.isEmpty()) return JSONArray()
      return try {
        JSONTokener(json).nextValue() as? JSONArray ?: JSONArray()
      } catch (_: JSONException) {
        JSONArray()
      }
    }

    /** `#RRGGBB` or `#RRGGBBAA`; null when malformed. */
    fun colorOf(hex: String?): Int? {
      // For example, #FF000080 has eight digits, so alpha comes from the last byte, 0x80 or 128,
      // and red, green and blue from the first three, giving half-transparent red.
      val digits = hex?.trim()?.removePrefix("#") ?: return null
      if (digits.length != 6 && digits.length != 8) return null
      val value = digits.toLongOrNull(16) ?: return null
      if (digits.length == 8) {
        return Color.argb(
          (value and 0xffL).toInt(),
          (value shr 24 and 0xffL).toInt(),
          (value shr 16 and 0xffL).toInt(),
          (value shr 8 and 0xffL).toInt(),
        )
      }
      // Six digits give an opaque colour.
      return Color.rgb(
        (value shr 16 and 0xffL).toInt(),
        (value shr 8 and 0xffL).toInt(),
        (value and 0xffL).toInt(),
      )
    }

    /**
     * Unwraps ContextWrapper layers until a ReactContext appears; returns null if none does.
     */
    fun reactContextOf(context: Context): ReactContext? {
      var current: Context? = context
      while (current != null) {
        if (current is ReactContext) return current
        current = (current as? ContextWrapper)?.baseContext
      }
      return null
    }

    /**
     * The React current activity takes precedence; otherwise the wrapper chain is walked for an
     * Activity.
     */
    fun activityOf(context: Context): Activity? {
      reactContextOf(context)?.currentActivity?.let { return it }
      var current: Context? = context
      while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
      }
      return null
    }
  }
}
