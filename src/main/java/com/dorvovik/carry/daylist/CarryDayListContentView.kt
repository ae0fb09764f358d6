/*
 * Adds a takesFingerScroll extension that reads or sets finger scrolling, through scrollEnabled on
 * a ReactScrollView and through fingerScrolls on a FingerScrollSwitch.
 *
 * Renders a model of day rows as a custom-drawn ViewGroup and keeps the enclosing scroll position
 * steady while that model changes. setModel only stores the incoming JSON and marks it unread;
 * commit parses it at most once per new string and hands the result to adopt. commit and settling
 * capture the scroll state, run the change, then settle and clear the capture. React mount
 * transactions suppress that capture and settle, with the bracket driven by the UIManagerListener.
 * The visible row range reaches React through reportRange, which sends an event only when the
 * range differs from the last one sent.
 */
package com.dorvovik.carry.daylist

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.widget.NestedScrollView
import androidx.customview.widget.ExploreByTouchHelper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.uimanager.RootView
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.facebook.react.views.scroll.ReactScrollView
import com.facebook.react.views.scroll.ReactScrollViewHelper
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Whether this scroller takes finger scrolls; null when it is neither a ReactScrollView nor a FingerScrollSwitch. */
var ViewGroup.takesFingerScroll: Boolean?
    get() = when (this) {
        is ReactScrollView -> scrollEnabled
        is FingerScrollSwitch -> fingerScrolls
        else -> null
    }
    set(value) {
        // Assigning null leaves the scroller untouched, and any other ViewGroup type ignores the
        // value.
        if (value == null) return
        when (this) {
            is ReactScrollView -> scrollEnabled = value
            is FingerScrollSwitch -> fingerScrolls = value
        }
    }

/**
 * It observes scroll and layout changes itself and acts as the host that CarryDayRowTouch calls
 * back into.
 *
 * Listens for scroll and layout changes on itself and acts as the host that row touch handling
 * reports to.
 */
@SuppressLint("ViewConstructor")
class CarryDayListContentView(context: Context) :
    ViewGroup(context),
    ViewTreeObserver.OnScrollChangedListener,
    View.OnLayoutChangeListener,
    CarryDayRowTouch.Host {

  /**
   * Captures what a touch landed on: the row's index and id, its kind, whether it was being
   * edited, and the region within the row.
   *
   * Snapshot of the pressed row; the press is dropped when that id vanishes, moves to another
   * index or becomes the edited row.
   *
   * A press recorded by row index and id, so it can be re-pointed to its row after indices
   * shift, or dropped if the row moved.
   *
   * What a press landed on.
   *
   * Result of a hit test: the row's index, id and kind, whether it is being edited, and the region
   * touched.
   */
  private class Hit(val index: Int, val id: String, val kind: CarryDayRowModel.Kind, val editing: Boolean, val region: CarryDayRowView.Region)

  internal class PendingTick(val completed: Boolean, val seq: Int)

  /**
   * How a settle scroll moves: the offset shift and an optional position to reveal.
   *
   * reveal is only set when the change plays as an animation; shift comes from planMotion.
   *
   * finishScroll adds shift to the offset from before the mount. When reveal is set, it is in dp:
   * it is multiplied by density and scrolled to only if it lies below the current offset.
   */
  private class ScrollPlan(val shift: Int, val reveal: Float?)

  /**
   * Example for maxOffsetY: with contentHeight 1000, viewport 800, padTop 50 and padBottom 100,
   * the visible height is 650, so the maximum offset is 350. Content shorter than 650 gives 0.
   */
  private class ScrollState(
      val offsetY: Int,
      val contentHeight: Int,
      val viewport: Int,
      val padTop: Int,
      val padBottom: Int,
  ) {
    /**
     * The furthest the content can scroll inside the padded viewport.
     *
     * Content height minus the usable viewport, floored at 0: content 1000, viewport 600, pads 50
     * and 50 gives 1000 - 500 = 500.
     *
     * The visible content height is the viewport minus both paddings. For example, content 1200,
     * viewport 800 and pads 40 and 60 give 1200 - 700 = 500. Content shorter than the padded
     * viewport clamps to 0.
     *
     * Example: contentHeight 1000, viewport 600 and pads of 50 each give 1000 - 500 = 500;
     * content shorter than the padded viewport gives 0.
     *
     * For example, content 1000, viewport 600 and pads 20 and 30 leave 550 visible, so the
     * maximum offset is 450; shorter content clamps to 0.
     */
    val maxOffsetY get() = max(0, contentHeight - (viewport - padTop - padBottom))
  }

  private var bottomInsetValue = 0f
  private var breathing = false
  /**
   * A model set aside earlier; adopt only consumes it once no drag is active.
   *
   * A model held back during a drag; settleAfterDrag applies it through adopt.
   *
   * dragProbe reports waiting exactly while this is non-null.
   */
  private var deferred: CarryDayListModel? = null
  private var dimmed: String? = null
  /** A row in the air, or null. At most one is lifted at a time. */
  private var drag: CarryRowDrag? = null
  var dragEnabled = false
  /** The pulse drawn over a row by [flashRow]. */
  private var flash: CarryRowFlash? = null
  private var flashBottom = 0f
  private var flashStrength = 0f
  private var flashTop = 0f
  private var followShift = 0f
  /**
   * While null, handles are drawn at opacity 0.6.
   */
  private var handleFade: CarryTimedValue? = null
  var hapticsEnabled = false
  private var hasApplied = false
  /**
   * While true, settleAfterDrag leaves capturing and finishing scroll to the transaction in
   * progress.
   */
  private var inTransaction = false
  private var json: String? = null
  // Extra bottom padding given to the scroll view so rows drawn past the bottom stay reachable.
  private var keptEnd = 0
  /**
   * The last time passed to advance, in nanoseconds; now() never returns less than this, so
   * animation times do not step backwards within a frame.
   */
  private var lastFrame = 0L
  /**
   * Last reorder sequence handed out; it is pre-incremented, so the first reported reorder carries
   * 1.
   *
   * Incremented by every tick, so the first tick carries sequence 1.
   */
  private var lastSeq = 0
  /**
   * The Fabric UIManager currently subscribed to; only willMountItems and didMountItems are acted
   * on, bracketing each mount.
   */
  private var mounting: UIManager? = null
  /**
   * While non-null, applied rows keep the order the finger produced instead of the model's order;
   * cleared once a model acknowledges this sequence or a change does not play.
   *
   * Sequence of the latest reported reorder, null until one happens.
   *
   * A null value is reported as 0 by dragProbe.
   */
  private var orderSeq: Int? = null
  private var overflowHost: View? = null
  /**
   * True while the current gesture began in the overflow below this view; it keeps the parent
   * listener attached until the gesture ends.
   */
  private var overflowTouch = false
  /**
   * Hears each event the list sends, as one line of text.
   *
   * Called with one text line per toggle, for example "toggleComplete a true 3".
   */
  var overheard: ((String) -> Unit)? = null
  private var pressed: Hit? = null
  private var pulsing = false
  var reduceMotion = false
  /**
   * ruleBottom yields null while this is null or once the row has left indexById.
   */
  private var ruleId: String? = null
  /**
   * Set only between transactionWillMount and transactionDidMount; planMotion reads it to size the
   * scroll shift.
   *
   * The scroll state captured before a model update, or null when none is in flight.
   */
  private var scrollBefore: ScrollState? = null
  /**
   * Records only a view that holdScroll itself turned off, so releaseScroll re-enables nothing
   * else.
   */
  private var scrollHeld: ViewGroup? = null
  private var scrollObserver: ViewTreeObserver? = null
  // Scroll shift and reveal to apply once the current mount transaction has landed.
  private var scrollPlan: ScrollPlan? = null
  private var scrollView: ViewGroup? = null
  /**
   * Last scrollY acted on, so repeated scroll callbacks with an unchanged offset do no work.
   *
   * The offset followScroll last laid out for, so repeated calls at the same offset skip layout.
   */
  private var seenScrollY = 0
  /**
   * Extra rows kept laid out so long glides stay covered. planMotion caps it at 12, and it returns
   * to 0 once motions end.
   *
   * How many rows around the motion are redrawn while rows slide.
   */
  private var spreadRows = 0
  var tapCompletesOnCheckbox = false
  private var tintBottom = 0f
  private var tintTop = 0f
  /** Inset kept clear at the top of the band while a row is lifted, in dp. */
  var topInset = 0f
  var trailingBadge = false
  var trailingFill = false
  private var version = 0
  val palette = CarryDayRowPalette()
  var fontScale = 1f
  /**
   * An empty string means no row is being edited.
   *
   * An empty string means no row is being edited; holds and fold starts check this.
   *
   * foldsNeedClock treats a non-empty id as an edit in progress.
   *
   * Lifting is refused while this is non-empty.
   */
  var editingId = ""
  /** False while the page is not the one on screen. */
  var active = true
  /**
   * Starts true, so a commit before any setModel parses nothing and passes null to adopt.
   */
  private var jsonRead = true
  private var lookChanged = true
  private val density = resources.displayMetrics.density
  /**
   * Sixty density-independent pixels in raw pixels, for example 165 px at density 2.75.
   *
   * Every slot boundary comes from this via rowTop; at density 2.0 a row is 120px.
   *
   * 60 dp in pixels, so 180 px at density 3. It turns glide reach into extra rows and feeds the
   * scroll shift.
   *
   * One slot is 60 dp in pixels; at density 2.75 that is 165 px.
   *
   * Row height in pixels, 60 dp times density, so 120 px at density 2; slot math and spread counts
   * divide by it.
   *
   * Row height is 60 dp in pixels; at density 3 that is 180 px.
   */
  private val rowHeight = density * CarryDayRowGeometry.ROW_HEIGHT
  private var display = CarryDayRowView.Display()
  private var rows: List<CarryDayRowModel> = emptyList()
  /**
   * Row id to index, rebuilt by reindex; onDraw uses it to find the ruled row.
   *
   * Holds the index of each id in the current rows; planMotion reads it as the incoming side of
   * the diff.
   *
   * Row id to its position in `rows`, rebuilt by reindex whenever `rows` is replaced.
   *
   * Row id to its index in rows; rebuilt through reindex when the order changes, and a missing id
   * in dragEnded means the lifted row left the model.
   *
   * Maps a row id to its position in rows, which is also the key into live.
   *
   * Maps a row id to its position in rows; a missing id is treated as a row that no longer
   * exists.
   */
  private val indexById = HashMap<String, Int>()
  /**
   * The model's order; landFolds puts `rows` back into it once folds end.
   */
  private var modelIds: List<String> = emptyList()
  private val rulePaint = Paint()
  /**
   * Row views on screen, keyed by the row index they draw.
   *
   * Mounted rows, by their current index.
   *
   * Row views keyed by drawn index rather than id, so removals and reorders must re-key them.
   *
   * Keyed by row index rather than id, so reordering `rows` makes every entry point at the wrong
   * row.
   *
   * The rows on screen by their current slot. A reorder moves a view between slots rather than making a new one.
   *
   * Row views currently attached, keyed by row index; an index with no entry is simply skipped
   * when redrawing.
   *
   * Keyed by index rather than id, so lookups by id go through indexById first.
   */
  private val live = HashMap<Int, CarryDayRowView>()
  /**
   * Detached row views kept for reuse.
   *
   * Retired views stay attached as invisible children and are reused last-in-first-out.
   */
  private val free = ArrayList<CarryDayRowView>()
  /**
   * The value -1 marks that nothing has been drawn or sighted yet.
   *
   * Range and row count of the last mount pass; setting drawnCount to -1 forces the next
   * layoutRows to rebuild.
   */
  private var drawnFirst = -1
  private var drawnLast = -1
  /**
   * Reset to -1 whenever spreadRows or landing changes, marking the drawn row count as stale.
   *
   * landFolds sets this back to -1 after it retires every live view.
   *
   * Starts at -1 and is set back to -1 whenever the order or layout of the drawn rows changes.
   *
   * settleLanding sets this back to -1 just before calling layoutRows.
   */
  private var drawnCount = -1
  private var drawnEditingId = ""
  /** First and last row in sight, reported to the host once scrolling pauses. */
  private var sightFirst = -1
  private var sightLast = -1
  /**
   * These start at -2, which differs from the initial -1 sight values, so the first report always
   * fires even when no row is in sight.
   */
  private var reportedFirst = -2
  private var reportedLast = -2

  /**
   * Reports the visible row range to React when it changed since the last report.
   *
   * One shared Runnable, so removeCallbacks can cancel the report that is still pending.
   */
  private val reportRange = Runnable {
    // sightFirst is read once; the event below rereads the sight fields, while the trace string
    // uses the values just stored.
    val first = sightFirst
    if (reportedFirst != first || reportedLast != sightLast) {
      reportedFirst = first
      reportedLast = sightLast
      overheard?.invoke("visibleRange $first $reportedLast")
      // The event is dispatched only when the context is a ReactContext and an event dispatcher
      // exists; otherwise only the optional listener hears the change.
      val reactContext = context as? ReactContext
      if (reactContext != null) {
        UIManagerHelper.getEventDispatcher(reactContext)?.dispatchEvent(
            CarryDayListEvent.visibleRange(UIManagerHelper.getSurfaceId(this), id, sightFirst, sightLast))
      }
    }
  }

  private val touch = CarryDayRowTouch(this, this)
  /** Press highlight: its strength and the band it covers. */
  private val tint = CarryTimedValue(0f)
  private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val tintBox = RectF()
  /**
   * Completion ticks not yet acknowledged by the host, keyed by row id; while present, their
   * completed flag overrides the model row's.
   *
   * Lifting is likewise refused while any entry remains.
   *
   * The latest requested completion per row id; a later tap on the same row overwrites it.
   */
  private val pending = HashMap<String, PendingTick>()
  private val runs = HashMap<String, TickRun>()
  private val fades = HashMap<String, CarryTimedValue>()
  // The strength last drawn for each row that isn't at full strength.
  private val drawnStrength = HashMap<String, Float>()
  /**
   * The clock schedules through postOnAnimation, cancels through removeCallbacks and calls tick;
   * its isRunning flag is what MotionProbe reports as running.
   */
  private val clock = CarryDayListClock(::advance)
  /**
   * Keyed by id rather than index, so a motion follows its row across reorders; entries are
   * dropped once at rest.
   *
   * Slide motions of rows, by row id.
   *
   * A motion whose spring is the very CarryDayListDrag.spring instance marks its row as riding
   * the drag.
   */
  private val motions = HashMap<String, CarryRowMotion>()
  // Views of rows that left, kept on screen while they fade out.
  private val ghosts = ArrayList<CarryRowGhost>()
  /**
   * A fold whose exit value is above 0 scales and fades its row and drops it below the others.
   *
   * Lifting is refused while any fold exists, and a row whose fold is retained ignores edit holds.
   */
  private val folds = HashMap<String, CarryRowFold>()
  /**
   * Row id to the nanosecond time its hold ends.
   *
   * Lifting is refused while any entry remains.
   */
  private var held = HashMap<String, Long>()
  /**
   * Time of each row's last completion change, pruned to current row ids.
   */
  private val tickedAt = HashMap<String, Long>()
  /**
   * Per-slot vertical offsets; without folds it holds rows.size + 1 zeros, so lift(rows.size) for
   * the list end is valid.
   */
  private var shifts = FloatArray(1)
  /**
   * Chevron turn: landToggle settles it at 1 for an open toggle row and at 0 otherwise.
   */
  private var toggleTurn = CarryMotionValue.rest(0f)
  /**
   * Lift amounts per id, clamped to 0..1 when drawn.
   *
   * Lift animation levels, kept apart from [motions] so a lifting row can also slide.
   */
  private val liftLooks = HashMap<String, CarryMotionValue>()
  /** Rows settling onto their slot after a drop. */
  private val landing = HashSet<String>()
  private val badgeMark = CarryMarkMotion()
  private val fillMark = CarryMarkMotion()
  private var endSpring = CarrySpringValue(0f)
  /**
   * The scroll view's clipToPadding before extra padding was first added, restored when the
   * padding returns to zero.
   */
  private var clipToPaddingWas = true
  /**
   * Siblings translated by the last follow shift, held weakly so views removed from the parent
   * are not kept alive.
   */
  private val followed = ArrayList<WeakReference<View>>()
  private val follow = ArrayList<View>()
  private val overflowListener = View.OnTouchListener { _, event -> onOverflowTouch(event) }

  /** Brackets each React mount transaction. */
  private val mountingListener = object : UIManagerListener {
    override fun willMountItems(uiManager: UIManager) {
      transactionWillMount()
    }

    override fun didMountItems(uiManager: UIManager) {
      transactionDidMount()
    }

    // These callbacks do nothing but are required by UIManagerListener.
    override fun didDispatchMountItems(uiManager: UIManager) {}

    override fun didScheduleMountItems(uiManager: UIManager) {}

    override fun willDispatchViewUpdates(uiManager: UIManager) {}
  }

  private val accessibility = RowsAccessibility()
  /** Scratch buffer for getLocationOnScreen. */
  private val spot = IntArray(2)

  init {
    // ViewGroup skips onDraw by default, so this enables the rows, tint and rules drawn directly
    // on this view. Turning off child clipping lets children draw past their bounds.
    setWillNotDraw(false)
    setClipChildren(false)
    ViewCompat.setAccessibilityDelegate(this, accessibility)
    isFocusable = false
  }

  /**
   * Converts the fold hold from milliseconds to nanoseconds, for example 300 ms becomes
   * 300,000,000 ns, which matches the elapsedRealtimeNanos time base used in commit.
   */
  private val foldHoldNanos = (CarryDayRowGeometry.foldHoldMs() * 1e6f).toLong()

  /**
   * The setter only stores the value and does not request layout or a redraw.
   *
   * The bottom counterpart to [topInset].
   */
  var bottomInset: Float
    get() = bottomInsetValue
    set(value) {
      bottomInsetValue = value
    }

  /**
   * An identical string returns early, so the next commit does not parse it again.
   */
  fun setModel(next: String?) {
    if (next == json) return
    json = next
    jsonRead = false
  }

  fun lookDidChange() {
    lookChanged = true
  }

  /**
   * Adopts a changed model, capturing the scroll before and settling it after unless a mount
   * transaction is in progress.
   */
  fun commit() {
    val now = SystemClock.elapsedRealtimeNanos()
    // A null result means the JSON has not changed since the last read. A null json string is
    // parsed as empty text.
    val fresh = if (jsonRead) null else {
      jsonRead = true
      CarryDayRowModel.parseModel(json.orEmpty())
    }
    // Inside a mount transaction nothing is captured or settled here.
    if (!inTransaction) scrollBefore = scrollState()
    try {
      adopt(fresh, now)
    } finally {
      if (!inTransaction) {
        finishScroll()
        scrollBefore = null
      }
    }
  }

  /** Runs [change] between a scroll capture and a scroll settle, as [commit] does. */
  private fun settling(change: () -> Unit) {
    // Uses the same capture-change-settle bracket as commit, but for changes that need no model
    // parse.
    if (!inTransaction) scrollBefore = scrollState()
    try {
      change()
    } finally {
      if (!inTransaction) {
        finishScroll()
        scrollBefore = null
      }
    }
  }

  /*
   * A custom ViewGroup that lays out and animates the rows of a day list inside an enclosing scroll
   * view, and applies each incoming list model to them. adopt merges a fresh model with one deferred
   * during a drag and recomputes the display look. It then reconciles pending completion ticks and
   * the per-row fold, motion and fade maps, re-aims changed live row views, lays them out and
   * reports the applied model back to React as an event. Per-row animation state lives in maps keyed
   * by row id and is pruned to the current ids after every applied model. Attaching hooks the
   * nearest ScrollView or NestedScrollView ancestor. Detaching cancels touches and drags, clears
   * animation state and settles every live row.
   */

  /**
   * A null fresh re-evaluates look, editing and pulsing without a new model. startedAt is an
   * elapsedRealtimeNanos reading used to time the apply for the event.
   */
  private fun adopt(fresh: CarryDayListModel?, startedAt: Long) {
    val now = now()
    val onScreen = active && isAttachedToWindow
    // A drag cannot outlive a hidden list, an open editor, disabled reordering or a swap.
    var droppedDrag = false
    if (drag != null && (!onScreen || editingId.isNotEmpty() || !dragEnabled
        || fresh?.transition == CarryDayListTransition.SWAP)) {
      putBack(onScreen, now)
      droppedDrag = true
    }
    val waiting = deferred
    /**
     * When both exist, the fresh model wins but keeps the deferred model's fold.
     */
    var model: CarryDayListModel? = if (drag == null && waiting != null) {
      deferred = null
      fresh?.alsoFolding(waiting.fold) ?: waiting
    } else {
      fresh
    }
    /**
     * Nothing animates before the first model is applied or while off screen.
     */
    val animates = onScreen && hasApplied
    badgeMark.aim(trailingBadge, animates, reduceMotion, now)
    fillMark.aim(trailingFill, animates, reduceMotion, now)
    val look = CarryDayRowView.Display(
      if (fontScale > 0.0F) fontScale else 1.0F, dragEnabled, badgeMark.shown, fillMark.shown,
    )
    /**
     * The handle fade starts only when reordering turns on while animating; turning reordering off
     * discards it.
     */
    if (look.dragEnabled && !display.dragEnabled && animates && !reduceMotion) {
      handleFade = CarryTimedValue.from(1.0F, CarryDayRowGeometry.DRAG_HANDLE_REST_OPACITY, CarryDayRowGeometry.HANDLE_FADE_MS, now, CarryMotion::easeOut)
    } else if (!look.dragEnabled) {
      handleFade = null
    }
    val lookDirty = lookChanged || look != display
    lookChanged = false
    display = look
    val shouldPulse = onScreen && !reduceMotion
    val pulseChanged = shouldPulse != pulsing
    pulsing = shouldPulse
    val wasEditing = drawnEditingId
    val sameEditing = editingId == wasEditing
    drawnEditingId = editingId

    /**
     * Nothing new to apply, so only pulses and the clock are refreshed.
     */
    if (model == null && !lookDirty && sameEditing && !droppedDrag) {
      if (pulseChanged) refreshPulses()
      if (!isIdle()) clock.start()
      return
    }

    val previous = rows
    val touched = HashSet<String>()
    // While a drag runs, the model is held back rather than applied.
    if (model != null && drag != null) {
      // The version still advances so the event reports the held model.
      version = model.version
      touched.addAll(holdModel(model, onScreen && !reduceMotion, now))
      model = null
    }
    if (model != null) {
      val wasCompleted = HashMap<String, Boolean>()
      for (row in previous) {
        if (row.kind == CarryDayRowModel.Kind.TASK) wasCompleted[row.id] = shown(row).completed
      }
      val previousIndex = HashMap(indexById)
      val previousShifts = shifts
      val endBefore = presentedEnd()
      val wasOpen = previous.firstOrNull { it.kind == CarryDayRowModel.Kind.TOGGLE }?.open
      version = model.version
      val plays = onScreen && hasApplied && model.transition != CarryDayListTransition.SWAP
      val seq = orderSeq
      // For example, with orderSeq 5 a model acking 4 keeps finger order, while ack 5 or a
      // non-playing change clears it.
      if (seq != null && (!plays || model.ack >= seq)) orderSeq = null
      val ordered = if (orderSeq == null) model.rows else inFingerOrder(model.rows)
      val orderedIndex = HashMap<String, Int>()
      for (i in ordered.indices) orderedIndex[ordered[i].id] = i
      // Retained folds and held rows only survive an animated change.
      val kept: Map<String, CarryDayRowModel> = if (plays) {
        retainFolds(model, orderedIndex, previous, now)
      } else {
        folds.clear()
        held.clear()
        emptyMap()
      }

      // Drop ticks the host has acknowledged, or whose row left without a retained fold.
      val acked = HashSet<String>()
      val ticks = pending.entries.iterator()
      while (ticks.hasNext()) {
        val entry = ticks.next()
        // A row counts as gone only if it left the ordered model and has no retained fold.
        val gone = !orderedIndex.containsKey(entry.key) && folds[entry.key]?.retained != true
        if (entry.value.seq <= model.ack || gone) {
          acked.add(entry.key)
          ticks.remove()
        }
      }
      // Uses the pending override, so an unacknowledged tick is compared as the user set it.
      for (row in ordered) {
        if (row.kind == CarryDayRowModel.Kind.TASK) {
          val was = wasCompleted[row.id] ?: continue
          val completed = pending[row.id]?.completed ?: row.completed
          if (was != completed) tickedAt[row.id] = now
        }
      }

      // Only animated changes compose drawn rows from previous state; otherwise the model order is
      // taken as is.
      rows = if (plays) composeDrawn(ordered, orderedIndex, previous, kept, now) else ordered
      modelIds = ordered.map { it.id }
      ruleId = if (model.rule >= 0 && model.rule < ordered.size) ordered[model.rule].id else null
      reindex()
      // Prune per-row state to ids still present after reindexing.
      runs.keys.retainAll(indexById.keys)
      folds.keys.retainAll(indexById.keys)
      tickedAt.keys.retainAll(indexById.keys)
      fades.keys.retainAll(indexById.keys)
      drawnStrength.keys.retainAll(indexById.keys)
      accessibility.forget()

      val animated = onScreen && !reduceMotion
      for (row in rows) {
        if (row.kind == CarryDayRowModel.Kind.TASK) {
          val was = wasCompleted[row.id] ?: continue
          val completed = shown(row).completed
          if (was != completed) {
            touched.add(row.id)
            tickedAt[row.id] = now
            if (animated) {
              // The third argument is true when the host has not yet acknowledged this row's tick.
              startRun(row.id, completed, !acked.contains(row.id), now)
            } else {
              runs.remove(row.id)
            }
          }
        }
      }
      settleFolds(now)
      refreshShifts()

      var shift = 0
      // Reordering either plans an animated shift or lands motion at once; an entering row only
      // gets its own entrance if it is within the sighted band.
      if (!CarryDayListDiff.sameOrder(previous, rows)) {
        if (plays) {
          shift = planMotion(previous, previousIndex, previousShifts, model.transition, now)
        } else {
          landMotion()
          val entering = model.enter?.let { indexById[it] }
          if (onScreen && hasApplied && entering != null
              && isInSight(rowTop(entering).toFloat(), sightedBand(null))) {
            motions[rows[entering].id] = CarryRowMotion.entering(now, reduceMotion, density * CarryDayRowGeometry.ARRIVAL_RISE)
          }
        }
      }
      // Runs after shift is known so the end position can be carried by it.
      carryEnd(endBefore, shift, plays, now)

      val toggle = rows.firstOrNull { it.kind == CarryDayRowModel.Kind.TOGGLE }
      if (toggle != null) {
        val open = toggle.open
        val target = if (open) 1.0F else 0.0F
        // The spring starts from the current value and velocity, so a toggle reversed mid-turn
        // stays continuous.
        if (wasOpen != null && wasOpen != open && plays && !reduceMotion) {
          val spring = CarrySpringValue.from(toggleTurn.value, target, now, toggleTurn.velocity)
          toggleTurn = CarryMotionValue.spring(spring, CarryMotion.snappy, false, 0.002F)
        } else if (wasOpen != open) {
          toggleTurn = CarryMotionValue.rest(target)
        }
      }
      // The scroll plan is consumed later; off screen none is recorded.
      if (onScreen) {
        scrollPlan = ScrollPlan(shift, if (plays) model.reveal else null)
      }
      hasApplied = true
      val hit = pressed
      if (hit != null) {
        val at = indexById[hit.id]
        if (at == null || at != hit.index) dropPress()
      }
    }

    var aimed = 0
    if (!sameEditing) {
      // Both the previously and newly edited rows are refaded, the edited one to 0.4 and the other
      // back to 1.
      for (rowId in arrayOf(wasEditing, editingId)) {
        if (rowId.isNotEmpty()) {
          touched.add(rowId)
          if (onScreen) {
            fadeRow(rowId, if (rowId == editingId) CarryDayRowGeometry.EDITING_ROW_OPACITY else 1.0F, CarryDayRowGeometry.EDIT_FADE_MS, now)
          } else {
            fades.remove(rowId)
          }
        }
      }
      val hit = pressed
      if (hit != null && hit.id == editingId) dropPress()
    }
    /**
     * Keys are copied because retire changes live during the loop.
     */
    for (index in live.keys.toIntArray()) {
      val view = live[index] ?: continue
      if (index >= rows.size) {
        retire(index)
      } else {
        val row = rows[index]
        // A view is re-aimed only if the look changed, its row was touched, it is new, or the row
        // differs from what was at that index.
        if (lookDirty || touched.contains(row.id) || index >= previous.size || !row.isSame(previous[index])) {
          aim(view, index)
          aimed++
        }
      }
    }
    if (pulseChanged) refreshPulses()
    /**
     * Reset before layoutRows, whose return value is counted as redrawn views.
     */
    drawnCount = -1
    val redrawn = aimed + layoutRows()
    drawMotion()
    invalidate()
    accessibility.invalidateRoot()
    applyEnd()
    /**
     * The clock keeps running only while something is still in motion.
     */
    if (isIdle()) clock.stop() else clock.start()

    if (fresh != null) {
      // Nanoseconds divided by 1E06 gives milliseconds, e.g. 3,500,000 ns becomes 3.5.
      val ms = (SystemClock.elapsedRealtimeNanos() - startedAt) / 1E06
      val pooled = live.size + free.size
      overheard?.invoke("modelApplied $version $redrawn")
      // Outside a React context the event is skipped, after the listener has already been told.
      val reactContext = context as? ReactContext ?: return
      val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
      val surfaceId = UIManagerHelper.getSurfaceId(this)
      dispatcher.dispatchEvent(
        CarryDayListEvent.modelApplied(surfaceId, id, version, ms, pooled, redrawn),
      )
    }
  }

  /**
   * Ends touches, the press and any drag before another session takes over.
   */
  fun cancelTouches() {
    touch.cancel()
    dropPress()
    standDown("a session is starting")
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    // Losing focus only matters while a drag is running.
    if (!hasWindowFocus && drag != null) {
      standDown("the window lost its focus")
      touch.cancel()
      dropPress()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    attachToScrollView()
    watchMounting(true)
    drawnCount = -1
    // drawnCount is reset so the first layout after attaching recomputes the rows.
    layoutRows()
    pulsing = active && !reduceMotion
    refreshPulses()
  }

  override fun onDetachedFromWindow() {
    touch.cancel()
    standDown("the list left its window")
    dropPress()
    // Animations are dropped rather than finished, since no frames arrive off window.
    runs.clear()
    fades.clear()
    tint.land(0.0F)
    landMotion()
    landToggle()
    endLook()
    flash = null
    flashStrength = 0.0F
    pulsing = false
    breathing = false
    overflowTouch = false
    watchOverflow(false)
    watchMounting(false)
    inTransaction = false
    scrollBefore = null
    scrollPlan = null
    clock.stop()
    detachFromScrollView()
    removeCallbacks(reportRange)
    // Bring every live row to rest and redraw it in its settled state.
    for ((index, view) in live) {
      view.rest()
      if (index < rows.size) draw(index, view)
    }
    // The superclass is told last, after every row has been redrawn at rest.
    super.onDetachedFromWindow()
  }

  /**
   * Without a ScrollView or NestedScrollView ancestor, no scroll or layout hooks are installed.
   */
  private fun attachToScrollView() {
    // Clearing first keeps a re-attach from registering the listeners twice.
    detachFromScrollView()
    var ancestor: ViewParent? = parent
    while (ancestor != null && ancestor !is ScrollView && ancestor !is NestedScrollView) {
      ancestor = ancestor.parent
    }
    val group = ancestor as? ViewGroup ?: return
    scrollView = group
    // Baseline scroll offset for later scroll-change callbacks.
    seenScrollY = group.scrollY
    val observer = viewTreeObserver
    observer.addOnScrollChangedListener(this)
    scrollObserver = observer
    group.addOnLayoutChangeListener(this)
  }

  private fun detachFromScrollView() {
    setKeptEnd(0)
    releaseScroll()
    scrollView?.removeOnLayoutChangeListener(this)
    scrollView = null
    val observer = scrollObserver
    // Removing a listener from a ViewTreeObserver that is no longer alive throws, so a dead
    // observer is skipped.
    if (observer != null && observer.isAlive) {
      observer.removeOnScrollChangedListener(this)
    }
    scrollObserver = null
  }

  /*
   * Lays out a virtualized list of fixed-height rows inside an enclosing scroll view, keeping only
   * rows near the visible band mounted as CarryDayRowView children. Scroll, size and layout
   * callbacks all funnel into layoutRows, which maps the band to row indices, retires rows that left
   * it and mounts new ones from a free pool. Each mounted view is configured by aim and positioned
   * by place, using shared maps of pending ticks, fades, motions and folds keyed by row id. onDraw
   * paints flash and press tints as rounded boxes, then a thin rule under the row named by ruleId.
   */

  override fun onScrollChanged() {
    val scroll = scrollView
    if (scroll == null || scroll.scrollY == seenScrollY) return
    seenScrollY = scroll.scrollY
    layoutRows()
  }

  override fun onLayoutChange(
    v: View?, left: Int, top: Int, right: Int, bottom: Int,
    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
  ) {
    // Only a height change alters the visible band, so width-only changes are ignored.
    if (bottom - top != oldBottom - oldTop) layoutRows()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Takes both spec sizes as given, whatever the measure mode.
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // The scroll view must be known before visibleBand can use topInScroll.
    if (scrollView == null && isAttachedToWindow) attachToScrollView()
    for ((index, view) in live) place(view, index)
    for (ghost in ghosts) {
      // Ghosts keep their current top and bottom and are only re-laid when the width changed.
      if (ghost.view.width != width) lay(ghost.view, ghost.view.top, ghost.view.bottom)
    }
    drawnCount = -1
    layoutRows()
  }

  /**
   * Sums top offsets up the parent chain to the scroll view; returns null if the chain ends before
   * reaching it.
   */
  private fun topInScroll(): Int? {
    val scroll = scrollView ?: return null
    var sum = 0
    var at: View = this
    while (at !== scroll) {
      sum += at.top
      at = at.parent as? View ?: return null
    }
    return sum
  }

  /**
   * Returns [start, end) in this view's coordinates; without a scroll view it uses its own height
   * capped at the screen height.
   */
  private fun visibleBand(): IntArray? {
    if (!isAttachedToWindow) return null
    val scroll = scrollView ?: run {
      val h = height
      if (h <= 0) return null
      return intArrayOf(0, minOf(h, resources.displayMetrics.heightPixels))
    }
    if (scroll.height <= 0) return null
    val top = topInScroll() ?: return null
    // With scrollY 900 and this view 300px down the scroll content, the band starts at 600.
    val start = scroll.scrollY - top
    return intArrayOf(start, start + scroll.height)
  }

  private fun layoutRows(): Int {
    val band = if (rows.isEmpty()) null else visibleBand()
    if (band == null) {
      if (live.isNotEmpty()) for (index in live.keys.toIntArray()) retire(index)
      drawnCount = -1
      noteInSight(-1, -1)
      return 0
    }
    // With rowHeight 120 and band [600, 1500], first is 5 and last is ceil(12.5) - 1 = 12.
    val first = floor((band[0] / rowHeight).toDouble()).toInt()
    val last = ceil((band[1] / rowHeight).toDouble()).toInt() - 1
    noteInSight(maxOf(0, first), minOf(rows.size - 1, last))
    // Rows within `mount` of the visible band stay mounted, plus any rows still in flight.
    val hangBeyond = if (folds.isEmpty()) 0 else ceil((-furthestLift() / rowHeight).toDouble()).toInt()
    val mount = maxOf(spreadRows, minOf(MOTION_SPREAD_MAX, hangBeyond)) + OVERSCAN_ROWS
    val from = maxOf(0, first - mount)
    val to = minOf(rows.size - 1, last + mount)
    // Returns 0 without touching views when the range and row count match the previous pass.
    if (drawnFirst == from && drawnLast == to && drawnCount == rows.size) return 0
    drawnFirst = from
    drawnLast = to
    drawnCount = rows.size
    val needed = ArrayList<Int>(maxOf(0, to - from + 1) + 2)
    for (index in from..to) needed.add(index)
    for (index in airborne()) {
      if (index < from || index > to) needed.add(index)
    }
    // Iterates a snapshot because retire removes entries from live.
    for (index in live.keys.toIntArray()) {
      if (index !in needed) retire(index)
    }
    var mounted = 0
    for (index in needed) {
      if (index !in live) {
        val view = if (free.isEmpty()) makeRowView() else free.removeAt(free.size - 1)
        live[index] = view
        // Content is configured before the view is measured and laid out in its slot.
        aim(view, index)
        place(view, index)
        draw(index, view)
        view.visibility = VISIBLE
        mounted++
      }
    }
    // Counts only views newly mounted in this pass.
    return mounted
  }

  /**
   * Each boundary is rounded on its own, so slot heights can differ by a pixel: at rowHeight 52.5,
   * rowTop(1) is 53 and rowTop(2) is 105.
   */
  fun rowTop(index: Int): Int = (index * rowHeight).roundToInt()

  private fun place(view: CarryDayRowView, index: Int) {
    lay(view, rowTop(index), rowTop(index + 1))
  }

  private fun lay(view: CarryDayRowView, top: Int, bottom: Int) {
    // Re-measures only when the size actually changed.
    if (view.width != width || view.height != bottom - top) {
      view.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY),
      )
    }
    view.layout(0, top, width, bottom)
  }

  private fun makeRowView(): CarryDayRowView {
    val view = CarryDayRowView(context)
    // addViewInLayout adds the child without requesting another layout pass, since this runs
    // during layout.
    addViewInLayout(view, -1, generateDefaultLayoutParams(), true)
    return view
  }

  private fun retire(index: Int) {
    val view = live.remove(index) ?: return
    recycle(view)
  }

  /**
   * Clears every transform so a reused view starts untouched wherever it is next placed.
   */
  private fun recycle(view: CarryDayRowView) {
    view.visibility = INVISIBLE
    view.alpha = 1f
    view.translationY = 0f
    view.scaleX = 1f
    view.scaleY = 1f
    view.translationZ = 0f
    view.rest()
    free.add(view)
  }

  /**
   * A pending tick for the row's id overrides its completed state in what is shown.
   */
  private fun shown(row: CarryDayRowModel): CarryDayRowModel {
    val tick = pending[row.id] ?: return row
    return row.ticked(tick.completed)
  }

  private fun isEditing(row: CarryDayRowModel) = editingId.isNotEmpty() && row.id == editingId

  private fun restStrength(row: CarryDayRowModel?): Float =
    if (row != null && isEditing(row)) CarryDayRowGeometry.EDITING_ROW_OPACITY else 1f

  /**
   * A running fade wins, then the dimmed row at 0.5, then 0.4 while editing or 1 otherwise.
   */
  private fun strength(row: CarryDayRowModel): Float =
    fades[row.id]?.value ?: if (dimmed == row.id) CarryDayRowGeometry.TOGGLE_PRESS_OPACITY else restStrength(row)

  private fun aim(view: CarryDayRowView, index: Int) {
    val row = shown(rows[index])
    view.configure(row, palette, display, isEditing(row))
    view.setTick(runs[row.id]?.frame(now()))
    // Falls back to 0.6 opacity when there is no handle fade.
    view.setHandleOpacity(handleFade?.value ?: CarryDayRowGeometry.DRAG_HANDLE_REST_OPACITY)
    view.setMarks(badgeMark.progress.value, fillMark.progress.value, reduceMotion)
    if (row.kind == CarryDayRowModel.Kind.TOGGLE) view.setChevronTurn(toggleTurn.value)
    // setPulse reports a Boolean; when it is true while pulsing, breathing is set and the clock
    // started.
    if (view.setPulse(if (pulsing) pulseAt(now()) else 0f) && pulsing) {
      breathing = true
      clock.start()
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val inset = (CarryDayRowGeometry.ROW_SURFACE_MARGIN * density).roundToInt().toFloat()
    // The flash is drawn first, so the press tint paints over it where they overlap.
    if (flashStrength > 0f && flashBottom > flashTop) {
      tintBox.set(inset, flashTop, max(inset, width - inset), flashBottom)
      tintPaint.color = fadedColor(palette.flash, flashStrength)
      // The radius is capped at half the box height so short boxes stay fully rounded.
      val radius = minOf(CarryDayRowGeometry.rowRadius() * density, tintBox.height() / 2f)
      canvas.drawRoundRect(tintBox, radius, radius, tintPaint)
    }
    if (tint.value > 0f && tintBottom > tintTop) {
      tintBox.set(inset, tintTop, max(inset, width - inset), tintBottom)
      tintPaint.color = fadedColor(palette.pressTint, tint.value)
      val radius = minOf(CarryDayRowGeometry.rowRadius() * density, tintBox.height() / 2f)
      canvas.drawRoundRect(tintBox, radius, radius, tintPaint)
    }
    val keep = ruleId ?: return
    val index = indexById[keep] ?: return
    // At least one pixel thick at any density.
    val thickness = maxOf(1, (0.4f * density).roundToInt()).toFloat()
    val left = (CarryDayRowGeometry.ZONE_RULE_INSET * density).roundToInt().toFloat()
    val right = max(left, width - left)
    // In these cases the rule sits at the row's slot top instead of its animated position.
    val settled = drag?.id == keep || keep in landing || motions[keep]?.spring === CarryDayListDrag.spring
    val top = if (settled) rowTop(index).toFloat() else presentedTop(index)
    // The rule ends at the bottom edge of the slot and extends upward by its thickness.
    val y = top + slotHeight(index)
    rulePaint.color = palette.rule
    canvas.drawRect(left, y - thickness, right, y, rulePaint)
  }

  private fun slotHeight(index: Int): Int = rowTop(index + 1) - rowTop(index)

  private fun presentedTop(index: Int): Float {
    // Indices outside the rows get their plain slot top.
    if (index < 0 || index >= rows.size) return rowTop(index).toFloat()
    val active = drag?.takeIf { it.id == rows[index].id }
    // A row under an active drag follows the drag's top.
    if (active != null) return active.top
    val base = rowTop(index).toFloat()
    val motion = motions[rows[index].id]
    val settle = motion?.offset?.value ?: 0f
    return base + settle + lift(index)
  }

  /**
   * Indices past the shifts array lift by 0.
   */
  private fun lift(index: Int): Float = shifts.getOrElse(index) { 0f }

  /**
   * Returns the most negative shift, or 0 when none is negative.
   */
  private fun furthestLift(): Float {
    var lowest = 0f
    for (shift in shifts) if (shift < lowest) lowest = shift
    return lowest
  }

  /**
   * The list end includes its lift plus the end spring's value.
   */
  private fun presentedEnd(): Float = rowTop(rows.size) + lift(rows.size) + endSpring.value

  private fun reindex() {
    indexById.clear()
    for (i in rows.indices) indexById[rows[i].id] = i
  }

  private fun refreshShifts() {
    if (folds.isEmpty()) {
      shifts = FloatArray(rows.size + 1)
      return
    }
    // Rows without a fold keep a gap of -1 and are not marked as staying.
    val gaps = FloatArray(rows.size) { -1f }
    val staying = BooleanArray(rows.size)
    for (i in rows.indices) {
      val fold = folds[rows[i].id]
      if (fold != null) {
        gaps[i] = fold.gap.value
        staying[i] = fold.inPlace
      }
    }
    shifts = CarryDayListFolds.shifts(gaps, staying, rowHeight)
  }

  /**
   * Prefers the supplied scroll state and falls back to the live visibleBand when it or the scroll
   * offset is unavailable.
   */
  private fun sightedBand(state: ScrollState?): FloatArray? {
    val top = topInScroll()
    if (state != null && top != null && state.viewport > 0) {
      return floatArrayOf(
        (state.offsetY - top).toFloat(),
        (state.offsetY - top + state.viewport).toFloat(),
      )
    }
    val band = visibleBand() ?: return null
    return floatArrayOf(band[0].toFloat(), band[1].toFloat())
  }

  /**
   * A row spanning [top, top + rowHeight) counts when it overlaps the band; a null band means not
   * in sight.
   */
  private fun isInSight(top: Float, band: FloatArray?) =
    band != null && top + rowHeight > band[0] && top < band[1]

  /*
   * Lays out fixed-height day rows inside a scroll view and animates each change from one row list
   * to the next. When the rows change, planMotion diffs the old and new ids. It turns leaving rows
   * and movers into fading ghosts, gives entering rows folds or entry motions, and springs staying
   * rows from where they were drawn to their new place. The clock then steps motions, ghosts, look
   * and pulses, and each live row is redrawn through draw. Fabric mount callbacks bracket each
   * transaction: the scroll state is recorded before the mount, and finishScroll applies the planned
   * shift and reveal after it, so the rows appear to stay put.
   */

  /**
   * Must run after rows and indexById already hold the new list, since they are read as the
   * incoming side while previous and previousIndex give the old one. Returns the scroll shift in
   * pixels.
   */
  private fun planMotion(
    previous: List<CarryDayRowModel>,
    previousIndex: Map<String, Int>,
    previousShifts: FloatArray,
    transition: CarryDayListTransition,
    now: Long,
  ): Int {
    // The shift a row carried in the previous layout, or 0 when it had none.
    fun FloatArray.carried(index: Int): Float = if (index >= 0 && index < size) this[index] else 0f

    val previousIds = previous.map { it.id }
    val incoming = rows.map { it.id }
    val changes = CarryDayListDiff.changes(previousIds, incoming, indexById, recentTicks(now))

    // Movers drop any fold they had.
    var clearedAFold = false
    for (id in changes.movers) {
      if (folds.remove(id) != null) clearedAFold = true
    }
    // Shifts are recomputed right after folds are removed, before any position below reads them.
    if (clearedAFold) refreshShifts()

    // A move owns its own transform: movers also drop their lift look and landing state.
    for (id in changes.movers) {
      liftLooks.remove(id)
      landing.remove(id)
    }

    // How far the scroll offset moves to keep the rows in place, when the transition holds it.
    val scrollBefore = scrollBefore
    // Outside a mount transaction, or for transitions that don't hold the scroll, the shift is 0.
    val plan = if (transition.holdsScroll && scrollBefore != null) {
      CarryDayListDiff.scrollShift(
        previousIds,
        indexById,
        changes.movers,
        (scrollBefore.offsetY - (topInScroll() ?: 0)).toFloat(),
        rowHeight,
        PIXEL_SLACK * density,
        ::rowTop
      )
    } else {
      0
    }
    // The sight band before the change, moved along with the scroll shift.
    val seen = sightedBand(scrollBefore)?.let { floatArrayOf(it[0] + plan, it[1] + plan) }

    // Leaving rows and movers keep their old views as ghosts, placed where they were drawn.
    val ghostSources = ArrayList<Int>(changes.leaving)
    // Movers are appended after the leaving indices: the old view of a mover fades out as a ghost
    // while a fresh view enters at its new index.
    for (index in previous.indices) {
      if (changes.movers.contains(previous[index].id)) ghostSources.add(index)
    }

    for (from in ghostSources) {
      val view = live.remove(from) ?: continue
      // Placed where the user saw it: old top, plus running spring offset, plus carried shift,
      // plus the scroll shift. For example, top 120, offset -8, carried 30 and plan 60 give 202.
      val at = rowTop(from) + (motions[previous[from].id]?.offset?.value ?: 0f) +
        previousShifts.carried(from) + plan
      addGhost(view = view, top = at, now = now)
    }

    // New rows and movers enter: as folds when expanding, otherwise with an entry motion
    // when they are in sight.
    val newMotions = HashMap<String, CarryRowMotion>()
    var openedAFold = false
    for (index in rows.indices) {
      val row = rows[index]
      // Only new ids and movers enter; staying rows are handled in the next loop.
      if (previousIndex.containsKey(row.id) && !changes.movers.contains(row.id)) continue
      // Under reduceMotion no folds open, and rows enter with motion only when in sight.
      if (transition == CarryDayListTransition.EXPAND && !reduceMotion) {
        folds[row.id] = CarryRowFold.entering(now)
        openedAFold = true
      } else if (isInSight(rowTop(index).toFloat(), seen)) {
        newMotions[row.id] = CarryRowMotion.entering(now, reduceMotion, CarryDayRowGeometry.ARRIVAL_RISE * density)
      }
    }
    if (openedAFold) refreshShifts()

    // Staying rows glide from where they were drawn to their new place, when either end is in
    // sight; otherwise they jump.
    var reach = 0f
    for (index in rows.indices) {
      val row = rows[index]
      val from = previousIndex[row.id] ?: continue
      if (changes.movers.contains(row.id)) continue

      val motion = motions[row.id] ?: CarryRowMotion()
      // Computed like a ghost's top, so a glide starts exactly where the row was last drawn; the
      // end includes the row's lift.
      val start = rowTop(from) + motion.offset.value + previousShifts.carried(from) + plan
      val end = rowTop(index) + lift(index)
      val difference = start - end

      if (!reduceMotion && (isInSight(start, seen) || isInSight(end, seen))) {
        // The spring is re-aimed when the gap exceeds a pixel or the row is still moving, and it
        // keeps its velocity. For example, start 300 and end 240 give a difference of 60 springing
        // to 0 and a reach of 60; a reach of 150 with rowHeight 180 later yields one spread row.
        if (abs(difference) > 1f || !motion.offset.settled) {
          motion.spring = CarryMotion.settle
          motion.offset = CarrySpringValue.from(difference, 0f, now, motion.offset.velocity)
          reach = max(reach, abs(difference))
        }
      } else {
        // Out of sight or under reduceMotion, the row jumps with no offset.
        motion.offset = CarrySpringValue(0f)
      }
      if (!motion.atRest){
        newMotions[row.id] = motion
      }
    }
    // Replacing the map drops motions of rows that are gone.
    motions.clear()
    motions.putAll(newMotions)

    // Extra rows to keep laid out for the longest glide, at most 12.
    spreadRows = minOf(MOTION_SPREAD_MAX, ceil(reach / rowHeight).toInt())
    return plan
  }

  // ---- ghosts -------------------------------------------------------------------------

  // Keeps the view of a leaving row at `top` so it can fade out as a ghost.
  private fun addGhost(view: CarryDayRowView, top: Float, now: Long) {
    // The current alpha is captured so the fade starts from what is on screen.
    val opacity = view.alpha
    // Split into a whole-pixel layout and a fractional translation: a top of 202.6 lays out at 203
    // with translationY -0.4.
    val base = top.roundToInt()
    lay(view = view, top = base, bottom = base + view.height)
    view.translationY = top - base
    view.scaleX = 1f
    view.scaleY = 1f
    // Ghosts sit beneath live rows, with lift and pulse cleared.
    view.translationZ = -1f
    view.setLift(0f)
    view.setPulse(0f)
    ghosts.add(CarryRowGhost(view, opacity, now))
  }

  // ---- motion ticks: motions, folds, ghosts -------------------------------------------

  // Ends all running row motion at once and draws every row at its resting place.
  private fun landMotion() {
    for (ghost in ghosts) recycle(ghost.view)
    ghosts.clear()
    motions.clear()
    liftLooks.clear()

    // drawnCount is reset only when landing rows or spread rows actually change.
    if (landing.isNotEmpty()) {
      landing.clear()
      drawnCount = -1
    }
    endSpring = CarrySpringValue(0f)
    if (spreadRows != 0) {
      spreadRows = 0
      drawnCount = -1
    }
    landFolds()
    scrollPlan = null
    // Rows are redrawn at rest before applyEnd runs.
    drawMotion()
    applyEnd()
  }

  // ---- drawing ------------------------------------------------------------------------

  private fun drawMotion() {
    for ((index, view) in live.entries) {
      // `live` can briefly hold more rows than `rows`.
      if (index < rows.size){
        draw(index = index, view = view)
      }
    }
  }

  private fun draw(index: Int, view: CarryDayRowView) {
    val row = rows.get(index)
    // The view is laid out at rowTop, so the translation carries the rest of the way to
    // presentedTop.
    val destination = presentedTop(index) - rowTop(index)
    // Writes are skipped when the value is unchanged.
    if (view.translationY != destination){
      view.translationY = destination
    }

    val motion = motions[row.id]
    // Without a motion the transition is 1; a fade value is clamped to 0..1.
    var transition = motion?.fade?.value?.coerceIn(0f, 1f) ?: 1f
    val fold = folds.get(row.id)
    val exiting = fold != null && fold.exit.value > 0f
    var scale = fold?.takeIf { exiting }?.scale ?: 1f
    if (fold != null && exiting) transition *= fold.opacity

    // A lifted row grows a little and dims a little.
    val look = liftLooks.get(row.id)?.value ?: 0f
    val lifted = look.coerceIn(0f, 1f)
    if (lifted > 0f) {
      // At full lift the scale is 1.03 and the transition is multiplied by 0.9.
      scale *= CarryDayRowGeometry.DRAG_LIFT_SCALE * lifted + 1f
      transition *= 1f - CarryDayRowGeometry.DRAG_LIFT_FADE * lifted
    }
    view.setLift(lifted)
    if (view.scaleX != scale) {
      view.scaleX = scale
      view.scaleY = scale
    }

    // Exiting folds sit below the other rows; lifted, dragged and landing rows above them.
    var drawZ = if (exiting) -1f else 0f
    if (lifted > 0f || drag?.id == row.id || landing.contains(row.id)) {
      drawZ = 2f
    }

    if (view.translationZ != drawZ){
      view.translationZ = drawZ
    }

    val strength = strength(row)
    // drawnStrength keeps only rows below full strength.
    if (strength == 1f) {
      drawnStrength.remove(row.id)
    } else {
      drawnStrength[row.id] = strength
    }
    // Strength 0.5 with transition 0.8 gives alpha 0.4.
    val alpha = strength * transition
    if (view.alpha == alpha) return
    view.alpha = alpha
  }

  /**
   * Each motion advances with a 0.1 dp gap and is removed once at rest; the remaining rows are
   * then redrawn.
   */
  private fun stepMotion(now: Long) {
    if (motions.isEmpty()) return
    val gap = CarryRowMotion.OFFSET_REST * density
    val iterator = motions.entries.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      entry.value.advance(now, gap)
      if (entry.value.atRest) {
        iterator.remove()
      }
    }
    drawMotion()

    // Once every motion has ended the extra rows are no longer needed.
    if (motions.isEmpty() && spreadRows != 0){
      spreadRows = 0
      drawnCount = -1
      // Relayout right away so the extra rows are released this frame.
      layoutRows()
    }
  }

  private fun stepGhosts(now: Long) {
    if (ghosts.isEmpty()) return
    val iterator = ghosts.iterator()
    while (iterator.hasNext()) {
      val ghost = iterator.next()
      // A ghost's alpha follows its fade; once the fade settles, the view is recycled and the
      // ghost removed.
      ghost.fade.advance(now)
      if (ghost.fade.settled) {
        recycle(ghost.view)
        iterator.remove()
      } else {
        ghost.view.alpha = ghost.fade.value
      }
    }
  }

  // ---- look: handle fade and marks ----------------------------------------------------

  private fun stepLook(now: Long) {
    // Returns early when neither the handle fade nor a mark is moving.
    if (handleFade == null && !badgeMark.moving && !fillMark.moving) return
    handleFade?.let {
      it.advance(now)
      if (it.settled) handleFade = null
    }
    val badge = badgeMark.advance(now)
    val fill = fillMark.advance(now)
    // advance returns true when a mark's shown flag flips; relayMarks then redraws everything, so
    // the per-view updates are skipped this frame.
    if (badge || fill) {
      // A mark's shown flag changed: re-aim the rows instead.
      relayMarks()
      return
    }
    val opacity = handleFade?.value ?: CarryDayRowGeometry.DRAG_HANDLE_REST_OPACITY
    for (view in live.values) {
      view.setHandleOpacity(opacity)
      view.setMarks(badgeMark.progress.value, fillMark.progress.value, reduceMotion)
    }
  }

  /**
   * Lands the handle fade and both marks at once, re-aiming rows only if a flag changed.
   */
  private fun endLook() {
    handleFade = null
    val badgeLanded = badgeMark.land()
    val fillLanded = fillMark.land()
    if (badgeLanded || fillLanded) relayMarks()
  }

  // Publishes the marks' shown flags in the display, re-aims every live row and redraws them.
  private fun relayMarks() {
    // The display is replaced before aiming, so every row sees the new flags.
    display = display.copy(
      trailingBadge = badgeMark.shown,
      trailingFill = fillMark.shown,
    )
    for ((index, view) in live) {
      if (index < rows.size) aim(view, index)
    }
    drawMotion()
  }

  // ---- pulses -------------------------------------------------------------------------

  private fun pulseAt(nowNanos: Long): Float {
    // Eased triangle wave over a 2.4 s period.
    val phase = (nowNanos % 2_400_000_000L) / 1.2e9f
    // Phase runs from 0 to 2 over the period, and the triangle folds it back into 0..1. At 1.8 s
    // the phase is 1.5 and the triangle is 0.5.
    val triangle = if (phase <= 1f) phase else 2f - phase
    return CarryMotion.easeInOut(triangle)
  }

  private fun stepPulse(now: Long) {
    if (!pulsing && !breathing) return
    // When pulsing stops, one pass at 0 resets the rows. breathing stays true only while pulsing
    // and some view's setPulse returned true.
    val amount = if (pulsing) pulseAt(now) else 0f
    var any = false
    for (view in live.values) if (view.setPulse(amount)) any = true
    breathing = pulsing && any
  }

  private fun refreshPulses() {
    stepPulse(now())
    // The clock starts only while breathing, so pulse frames keep coming.
    if (breathing) clock.start()
  }

  // ---- scroll compensation ------------------------------------------------------------

  private fun scrollState(): ScrollState? {
    val view = scrollView ?: return null
    val offset = view.scrollY
    // Content height comes from the scroll view's first child, or 0 without one.
    val content = view.getChildAt(0)?.height ?: 0
    val viewport = view.height
    return ScrollState(
      offsetY = offset,
      contentHeight = content,
      viewport = viewport,
      padTop = view.paddingTop,
      padBottom = view.paddingBottom,
    )
  }

  /** Remembers the scroll state from before the mount transaction. */
  fun transactionWillMount() {
    inTransaction = true
    scrollBefore = scrollState()
  }

  /**
   * finishScroll runs before scrollBefore is cleared, because it reads it.
   */
  fun transactionDidMount() {
    inTransaction = false
    finishScroll()
    scrollBefore = null
  }

  /** Starts or stops listening for Fabric mount transactions. */
  private fun watchMounting(on: Boolean) {
    // Turning it off unsubscribes. Turning it on does nothing when already subscribed, outside a
    // ReactContext, or without an active instance.
    if (!on) {
      mounting?.removeUIManagerEventListener(mountingListener)
      mounting = null
      return
    }
    if (mounting != null) return
    val reactContext = context as? ReactContext ?: return
    if (!reactContext.hasActiveReactInstance()) return
    val manager = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC) ?: return
    manager.addUIManagerEventListener(mountingListener)
    mounting = manager
  }

  private fun finishScroll() {
    val plan = scrollPlan
    // The plan is taken first so it applies at most once, and applyEnd runs even without a scroll
    // view or plan.
    scrollPlan = null
    applyEnd()
    val view = scrollView ?: return
    if (plan == null) return
    val before = scrollBefore ?: return
    val state = scrollState() ?: return
    // A running fling is left alone.
    if (scrollInFlight()) return

    // Move the offset by the planned shift, kept within what can be scrolled.
    val target = (before.offsetY + plan.shift).coerceIn(0, state.maxOffsetY)
    // For example, before 400, shift 180 and max 500 give a target of 500.
    if (view.scrollY != target) moveScroll(target)

    // Scroll down far enough to reveal the planned position, if it is further down.
    val reveal = plan.reveal
    if (reveal != null) {
      // Reveal 300 dp at density 2 gives 600, capped at 500; it scrolls only if that lies below
      // the current offset.
      val center = minOf((reveal * density).roundToInt(), state.maxOffsetY)
      if (center > view.scrollY) {
        if (reduceMotion) moveScroll(center) else glideScroll(center)
      }
    }
  }

  /** Scrolls at once, then lays out the rows for the new offset. */
  private fun moveScroll(to: Int) {
    val view = scrollView ?: return
    // React scroll views keep their momentum, and followScroll then lays out rows for the new
    // offset.
    if (view is ReactScrollViewHelper.HasSmoothScroll) view.scrollToPreservingMomentum(view.scrollX, to) else view.scrollTo(view.scrollX, to)
    followScroll()
  }

  /** Stops the scroll view from taking finger scrolls, if it currently takes them. */
  private fun holdScroll() {
    val view = scrollView ?: return
    // Skips the view unless it currently takes finger scrolls.
    if (view.takesFingerScroll != true) return
    view.takesFingerScroll = false
    scrollHeld = view
  }

  private fun releaseScroll() {
    val view = scrollHeld ?: return
    scrollHeld = null
    view.takesFingerScroll = true
  }

  /** Scrolls smoothly. Under reduceMotion callers use [moveScroll] instead. */
  private fun glideScroll(to: Int){
    val view = scrollView
    // Other scroll view types are not moved.
    if (view is ReactScrollViewHelper.HasSmoothScroll) view.reactSmoothScrollTo(view.scrollX, to) else if (view is ScrollView) view.smoothScrollTo(view.scrollX, to) else if (view is NestedScrollView) view.smoothScrollTo(
      view.scrollX,
      to
    )
  }

  /** True while the scroll view's fling animator is running. */
  private fun scrollInFlight(): Boolean = (scrollView as? ReactScrollViewHelper.HasFlingAnimator)?.flingAnimator?.isRunning == true

  /**
   * Lays out rows only when the offset differs from the one last seen.
   */
  private fun followScroll() {
    val view = scrollView ?: return
    val offset = view.scrollY
    if (offset == seenScrollY) return
    seenScrollY = offset
    layoutRows()
  }

  /*
   * Draws a list of day rows and animates their changes: tasks that leave the model stay drawn
   * through a hold and a fold, recently ticked rows keep their place for a while, and the rest
   * follow model order. retainFolds and composeDrawn turn a new model plus the previous drawn rows
   * into the drawn list. stepFolds advances the folds, removes rows that finished folding through
   * dropRows, and calls replan when holds expire. The animated bottom edge comes from endSpring;
   * applyEnd turns its overhang into extra scroll-view padding, a translationY on later siblings,
   * and a touch listener on the parent for the overflow area. Maps keyed by row id and the
   * index-keyed live views must stay in step with rows, so every removal or reorder re-keys them.
   */

  /**
   * Starts endSpring at the old drawn end measured against the new one, so the bottom edge
   * glides to its new place. Example: endBefore 400, shift 0, new end 340 gives an offset of 60,
   * which springs to 0 and keeps the spring's current velocity.
   */
  private fun carryEnd(endBefore: Float, shift: Int, plays: Boolean, now: Long) {
    if (!plays || reduceMotion) {
      endSpring = CarrySpringValue(0f)
      return
    }
    val endAfter = rowTop(rows.size) + lift(rows.size)
    val offset = (endBefore + shift) - endAfter
    /**
     * Skips restarting when the spring already sits within 0.01 of the offset.
     */
    if (abs(offset - endSpring.value) <= 0.01f) return
    endSpring =
      if (abs(offset) < 0.5f && endSpring.settled) {
        CarrySpringValue(0f)
      } else {
        CarrySpringValue.from(offset, 0f, now, endSpring.velocity)
      }
  }

  private fun applyEnd() {
    // Measures how far the drawn end reaches past where the model's rows end. A fractional
    // overhang such as 12.3 keeps 13 px of padding, and a negative one keeps none.
    var shift = presentedEnd() - rowTop(modelIds.size)
    if (abs(shift) < 0.01f) shift = 0f
    setKeptEnd(maxOf(0, ceil(shift).toInt()))
    setFollowShift(shift)
    watchOverflow(rows.isNotEmpty() && presentedEnd() > height)
  }

  /**
   * Adds only the change to the parent's bottom padding, so padding set by others is left
   * intact.
   */
  private fun setKeptEnd(px: Int) {
    val delta = px - keptEnd
    if (delta == 0) return
    val parent = scrollView
    // With no scroll view there is nothing to pad, so the record resets to zero.
    if (parent == null) {
      keptEnd = 0
      return
    }
    // Turns off clipping on the first nonzero padding so rows drawn into it stay visible.
    if (keptEnd == 0) {
      clipToPaddingWas = parent.clipToPadding
      parent.clipToPadding = false
    }
    keptEnd = px
    parent.setPadding(
      parent.paddingLeft,
      parent.paddingTop,
      parent.paddingRight,
      max(0, parent.paddingBottom + delta),
    )
    if (px == 0) parent.clipToPadding = clipToPaddingWas
    // After shrinking, clamps the scroll to the new maximum. Example: content 1000 tall,
    // viewport 600 with no padding, gives a maximum of 400.
    if (delta <= 0) {
      val inner = parent.getChildAt(0)
      val bottom = max(0, (inner?.height ?: 0) - (parent.height - parent.paddingTop - parent.paddingBottom))
      if (parent.scrollY > bottom) {
        parent.scrollTo(parent.scrollX, bottom)
        followScroll()
      }
    }
  }

  /**
   * Translates every sibling after this view by the same amount, so content below moves with the
   * drawn overhang.
   */
  private fun setFollowShift(value: Float) {
    // Nothing to do when there is no shift now, none before, and no sibling is still tracked.
    if (value == 0f && followShift == 0f && followed.isEmpty()) return
    followShift = value
    follow.clear()
    val parent = this.parent as? ViewGroup
    if (value != 0f && parent != null) {
      val self = parent.indexOfChild(this)
      if (self >= 0) {
        for (i in self + 1 until parent.childCount) {
          follow.add(parent.getChildAt(i))
        }
      }
    }
    // Reset siblings that were shifted before and are still here but no longer follow.
    for (previous in followed) {
      val view = previous.get() ?: continue
      // Views that left the parent are not touched.
      if (view.parent != parent || follow.contains(view)) continue
      view.translationY = 0f
    }
    followed.clear()
    for (view in follow) {
      if (view.translationY != value) view.translationY = value
      followed.add(WeakReference(view))
    }
    follow.clear()
  }

  private fun watchOverflow(over: Boolean) {
    // While an overflow gesture is under way the current host is kept even when there is no
    // overflow, so the gesture can finish.
    val host = if (over) parent as? View else if (overflowTouch) overflowHost else null
    if (host === overflowHost) return
    overflowHost?.setOnTouchListener(null)
    overflowHost = host
    host?.setOnTouchListener(overflowListener)
  }

  /**
   * The listener sits on the parent, so the event arrives in the parent's coordinates.
   */
  private fun onOverflowTouch(event: MotionEvent): Boolean {
    val action = event.actionMasked
    if (action == MotionEvent.ACTION_DOWN) {
      // Only a touch below this view's bounds but within the drawn overflow is taken.
      val lx = event.x - left
      val ly = event.y - top
      // Example: height 500 and presentedEnd 560 take a down at ly 520 but not at ly 480.
      overflowTouch = ly >= height && ly < presentedEnd() && lx >= 0f && lx < width
    }
    // Returning true for every event of a taken gesture keeps the parent from acting on it.
    if (!overflowTouch) return false
    // Hand the event to the row touch in this view's coordinates.
    val shifted = MotionEvent.obtain(event)
    shifted.offsetLocation(-left.toFloat(), -top.toFloat())
    touch.onTouchEvent(shifted)
    // The copy is recycled straight after use; the original event still belongs to the
    // parent's dispatch.
    shifted.recycle()
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      overflowTouch = false
      // The gesture has ended, so the listener is removed if the overflow has gone.
      watchOverflow(rows.isNotEmpty() && presentedEnd() > height)
    }
    return true
  }

  /**
   * Returns the ids of rows ticked recently, pruning stale stamps on the way.
   */
  private fun recentTicks(now: Long): Set<String> {
    if (tickedAt.isEmpty()) return emptySet()
    // Ticks count as recent for the fold hold plus half a second.
    val limit = foldHoldNanos + RECENT_TICK_NANOS
    val it = tickedAt.entries.iterator()
    while (it.hasNext()) {
      val entry = it.next()
      // Forget old ticks unless a hold or a fold still uses them.
      if (now >= entry.value + limit && entry.key !in held && entry.key !in folds) {
        it.remove()
      }
    }
    // A copy, so callers can keep the set while tickedAt changes.
    return HashSet(tickedAt.keys)
  }

  /**
   * Decides which rows that left the model stay drawn, and returns them as ticked so they draw
   * as completed.
   */
  private fun retainFolds(
    parsed: CarryDayListModel,
    modelIndex: Map<String, Int>,
    previous: List<CarryDayRowModel>,
    now: Long,
  ): Map<String, CarryDayRowModel> {
    val kept = HashMap<String, CarryDayRowModel>()
    // A collapse folds the rows in place at once.
    val discarding = parsed.transition == CarryDayListTransition.COLLAPSE
    for (prevRow in previous) {
      val id = prevRow.id
      val fold = folds[id]
      if (fold != null && fold.retained) {
        if (id in modelIndex) {
          // The row is back in the model: stop retaining it.
          fold.retained = false
          fold.awaiting = null
          val pending = pending[id]
          // An acknowledgement at or past seq means the write has landed.
          if (pending != null && pending.completed && pending.seq > parsed.ack) {
            // A completing tick not yet acknowledged keeps the fold as it is.
            continue
          }
          fold.turnBack(now)
        } else {
          // Fold out once the awaited write has been acknowledged.
          val awaiting = fold.awaiting
          // Example: awaiting 7 folds out once ack reaches 7.
          if (awaiting != null && awaiting <= parsed.ack) {
            fold.awaiting = null
            fold.fold(now)
          }
        }
      } else if (id !in modelIndex && id in parsed.fold && prevRow.kind == CarryDayRowModel.Kind.TASK &&
        (!discarding || !reduceMotion)
      ) {
        // A task folded out of the model stays drawn while it folds. A completed row holds
        // from the moment it was ticked.
        val stamp = if (shown(prevRow).completed) minOf(now, tickedAt[id] ?: now) else now
        val holding = fold ?: CarryRowFold.holding(stamp + foldHoldNanos)
        holding.retained = true
        holding.entrance = false
        if (discarding) {
          holding.inPlace = true
          holding.fold(now)
        } else {
          val pending = pending[id]
          if (pending != null && !pending.completed && pending.seq > parsed.ack) {
            // An untick not yet acknowledged: rise back and wait for that write.
            holding.awaiting = pending.seq
            holding.turnBack(now)
          }
        }
        folds[id] = holding
        kept[id] = prevRow.ticked(true)
      }
    }
    return kept
  }

  // The order the rows are drawn in: rows retained by a fold or held after a recent tick keep
  // their place, the rest follow the model.
  private fun composeDrawn(
    model: List<CarryDayRowModel>,
    modelIndex: Map<String, Int>,
    previous: List<CarryDayRowModel>,
    kept: Map<String, CarryDayRowModel>,
    now: Long,
  ): List<CarryDayRowModel> {
    // Rows that keep their place.
    val retained = HashSet<String>()
    // The previous order without rows retained by a fold.
    val shown = ArrayList<String>(previous.size)
    // Rows already retained by a fold keep their place without any diff.
    for (row in previous) {
      val fold = folds[row.id]
      if (fold != null && fold.retained) {
        retained.add(row.id)
      } else {
        shown.add(row.id)
      }
    }
    val ticking = recentTicks(now)
    // With nothing retained and nothing ticked recently, the model order is used as it is and
    // every hold ends.
    if (retained.isEmpty() && ticking.isEmpty()) {
      held.clear()
      return model
    }

    val next = ArrayList(model.map { it.id })
    val changes = CarryDayListDiff.changes(shown, next, modelIndex, ticking)
    // A recently ticked mover holds until its hold ends, or while an edit is open if it was held.
    val keeping = HashMap<String, Long>()
    for (id in changes.movers) {
      val ticked = tickedAt[id] ?: continue
      // The row keeps its old place until its hold time, or for as long as it was already
      // held and an edit stays open.
      if (now < ticked + foldHoldNanos || held.containsKey(id) && editingId.isNotEmpty()) {
        keeping[id] = ticked + foldHoldNanos
        retained.add(id)
      }
    }
    // Holds that no longer apply are dropped by replacing the whole map.
    held = keeping
    if (retained.isEmpty()) return model

    // Rows that left the model are drawn from their previous contents.
    val leaving = HashMap<String, CarryDayRowModel>()
    for (prevRow in previous) if (prevRow.id !in modelIndex) leaving[prevRow.id] = prevRow

    val stayed = HashSet(next)
    stayed.removeAll(changes.movers)

    val order = CarryDayListFolds.drawnOrder(ArrayList(previous.map { it.id }), next, retained, stayed)
    return ArrayList<CarryDayRowModel>(order.size).apply {
      for (id in order) {
        val i = modelIndex[id]
        // Rows come from the model first, then from rows kept by a fold, then from their
        // previous contents; an id found in none is left out.
        val row = if (i != null) model[i] else kept[id] ?: leaving[id]
        if (row != null) add(row)
      }
    }
  }

  /**
   * Only folds that are not retained are checked against their drawn row.
   */
  private fun settleFolds(now: Long) {
    val it = folds.entries.iterator()
    while (it.hasNext()) {
      val entry = it.next()
      val fold = entry.value
      if (fold.retained) continue
      // Only rows still drawn are settled.
      val index = indexById[entry.key]
      // Rows no longer drawn are skipped.
      if (index == null) continue
      if (fold.phase == CarryRowFold.Phase.BACK) {
        // A rising fold is dropped once it has settled.
        if (fold.settled) it.remove()
      } else if (!fold.entrance && !shown(rows[index]).completed) {
        // The row is no longer completed: turn the fold back.
        fold.turnBack(now)
      }
    }
  }

  /**
   * Advances every fold by the time given and applies what each phase ends in.
   */
  private fun stepFolds(now: Long) {
    // With no folds and no holds there is nothing to step.
    if (folds.isEmpty() && held.isEmpty()) return
    val editing = editingId.isNotEmpty()
    var animating = false
    var reset: ArrayList<String>? = null
    val it = folds.entries.iterator()
    while (it.hasNext()) {
      val entry = it.next()
      val fold = entry.value
      when (fold.phase) {
        CarryRowFold.Phase.HOLD ->
          // No fold starts while a row is being edited.
          if (!editing && now >= fold.holdUntil) {
            if (reduceMotion) {
              // Without motion the row is dropped at once.
              (reset ?: ArrayList<String>().also { reset = it }).add(entry.key)
              // Skips the rest of this fold's handling; the row is removed below
              // with the others.
              continue
            }
            fold.fold(now)
            animating = true
          }

        CarryRowFold.Phase.OUT, CarryRowFold.Phase.BACK -> {
          if (!fold.settled) {
            fold.advance(now)
            animating = true
          }
          // A retained row that has folded out is dropped; a risen row ends its fold.
          if (fold.settled) {
            // The retained row has folded out, so it leaves the drawn list.
            if (fold.phase == CarryRowFold.Phase.OUT && fold.retained) {
              (reset ?: ArrayList<String>().also { reset = it }).add(entry.key)
            } else if (fold.phase == CarryRowFold.Phase.BACK && !fold.retained) {
              it.remove()
              animating = true
            }
          }
        }
      }
    }
    // dropRows refreshes shifts and redraws itself, so that is done here only when no row was
    // removed.
    reset?.let { dropRows(it, reduceMotion, now) }
    if (reset == null && animating) {
      refreshShifts()
      drawMotion()
    }
    // Expired holds end here and the rows move to their model order.
    if (!editing && held.isNotEmpty() && held.values.any { now >= it }) {
      held.values.removeAll { now >= it }
      replan(now)
    }
  }

  // Removes rows from the drawn list, ghosting or recycling their views, and shifts the indices
  // of the live views below them.
  private fun dropRows(
    ids: List<String>,
    ghosted: Boolean,
    now: Long,
  ) {
    // Works on a fresh copy, so a list still held as the previous rows is not changed.
    val removed = ArrayList(rows)
    rows = removed
    for (id in ids) {
      folds.remove(id)
      runs.remove(id)
      tickedAt.remove(id)
      pending.remove(id)
      fades.remove(id)
      drawnStrength.remove(id)
      // Per-row state is cleared even for ids that are not drawn.
      val index = indexById[id] ?: continue
      // The view is ghosted only under reduced motion, where no fold was played; a row that
      // has already folded out is recycled.
      live.remove(index)?.let { if (ghosted) addGhost(it, presentedTop(index), now) else recycle(it) }
      removed.removeAt(index)
      reindex()
      // Live keys above the removed index move down by one. Example: removing index 2 with
      // live {1, 3, 4} gives {1, 2, 3}.
      live.size.let { n ->
        val shifted = HashMap<Int, CarryDayRowView>(n * 2)
        for ((i, v) in live) shifted[if (i > index) i - 1 else i] = v
        live.clear()
        live.putAll(shifted)
      }
    }
    refreshShifts()
    for ((i, v) in live) place(v, i)
    // Keep the press on its row after the indices shifted.
    pressed?.let { h -> indexById[h.id]?.let { if (it != h.index) pressed = Hit(it, h.id, h.kind, h.editing, h.region) } }
    // Reset before layoutRows so it runs again over the shortened list.
    drawnCount = -1
    layoutRows()
    drawMotion()
    invalidate()
    // Virtual view ids are row indices, so they have changed.
    accessibility.forget()
    accessibility.invalidateRoot()
  }

  /**
   * Rebuilds the drawn order from the drawn rows after holds expire, then plans motion from the
   * old positions.
   */
  private fun replan(now: Long) {
    // Snapshots the old rows, indices, shifts and end, which planMotion and carryEnd compare
    // against.
    val last = rows
    val lastIndex = HashMap(indexById)
    val lastShifts = shifts
    val lastEnd = presentedEnd()
    // Put the drawn rows back into model order.
    val byId = HashMap<String, CarryDayRowModel>()
    for (row in rows) byId[row.id] = row
    val model = ArrayList<CarryDayRowModel>()
    for (id in modelIds) {
      // Model ids that are not drawn are skipped; retained rows outside the model come back
      // from the previous rows in composeDrawn.
      val row = byId[id] ?: continue
      model.add(row)
    }
    val display = HashMap<String, Int>()
    for (i in model.indices) display[model[i].id] = i
    rows = composeDrawn(model, display, last, emptyMap(), now)
    reindex()
    refreshShifts()
    // Nothing moved: no motion to plan.
    if (CarryDayListDiff.sameOrder(last, rows)) return
    planMotion(last, lastIndex, lastShifts, CarryDayListTransition.UPDATE, now)
    // A shift of 0, because a reorder alone does not move the list's top.
    carryEnd(lastEnd, 0, true, now)
    // Drop a press whose row moved or is gone.
    pressed?.let { h -> if (indexById[h.id] != h.index) dropPress() }
    // Iterates a snapshot of the keys because retire may change live.
    for (i in live.keys.toIntArray()) {
      val view = live[i] ?: continue
      when {
        // Views past the new end are retired.
        i >= rows.size -> retire(i)
        // Rebind only views whose row changed.
        i >= last.size || !rows[i].isSame(last[i]) -> aim(view, i)
      }
    }
    // Reset before layoutRows so the reordered rows are laid out again.
    drawnCount = -1
    layoutRows()
    drawMotion()
    invalidate()
    accessibility.invalidateRoot()
  }

  /*
   * Shows a day's list of rows inside a React Native screen. It keeps each row's index by id and its
   * live row view by index. Touches pass through CarryDayRowTouch, which calls back into the Host
   * methods here; they find the row and part under the finger from where rows appear on screen, then
   * highlight, tap, hold or drag. The press tint, flash pulse, row fades, folds and toggle chevron
   * are stepped by CarryDayListClock with a nanosecond `now`. Each outgoing action first passes a
   * text line to `overheard`, then dispatches a CarryDayListEvent when the context is a
   * ReactContext.
   */

  /** Ends all folds at once and puts the rows into the order of the model. */
  private fun landFolds() {
    // With nothing folded or held, the rows are already in model order.
    if (folds.isEmpty() && held.isEmpty()) return
    folds.clear()
    held.clear()
    val byId = HashMap<String, CarryDayRowModel>()
    for (row in rows) byId[row.id] = row
    // Ids in modelIds with no matching row are dropped by mapNotNull.
    val ordered = modelIds.mapNotNull { byId[it] }
    // Same order: the views stay valid, so only the shifts are refreshed.
    if (CarryDayListDiff.sameOrder(rows, ordered)) {
      refreshShifts()
      return
    }
    rows = ordered
    reindex()
    // Drops tick runs for rows that are no longer listed.
    runs.keys.retainAll(indexById.keys)
    // Views are keyed by index, and those indices now name other rows, so all of them are retired;
    // the keys are copied before the loop.
    for (index in live.keys.toIntArray()) retire(index)
    drawnCount = -1
    refreshShifts()
    layoutRows()
    invalidate()
    accessibility.forget()
    accessibility.invalidateRoot()
  }

  private fun toggleView(): CarryDayRowView? {
    for (i in rows.indices) {
      // Returns null when the first toggle row has no live view.
      if (rows[i].kind == CarryDayRowModel.Kind.TOGGLE) return live[i]
    }
    return null
  }

  /** Snaps the toggle's chevron to the open state of its row. */
  private fun landToggle() {
    if (toggleTurn.settled) return
    // If there is no toggle row, the chevron rests closed at 0.
    val open = rows.firstOrNull { it.kind == CarryDayRowModel.Kind.TOGGLE }?.open == true
    toggleTurn = CarryMotionValue.rest(if (open) 1f else 0f)
    toggleView()?.setChevronTurn(toggleTurn.value)
  }

  private fun stepToggle(now: Long) {
    if (toggleTurn.settled) return
    toggleTurn.advance(now)
    toggleView()?.setChevronTurn(toggleTurn.value)
  }

  /**
   * The clock keeps running while a fold still moves. BACK runs until it is settled and retained,
   * OUT runs until it is settled and released, and HOLD and held rows run only while nothing is
   * being edited.
   */
  private fun foldsNeedClock(): Boolean {
    if (folds.isEmpty() && held.isEmpty()) return false
    val editing = editingId.isNotEmpty()
    if (held.isNotEmpty() && !editing) return true
    for (fold in folds.values) {
      when (fold.phase) {
        CarryRowFold.Phase.BACK -> if (!fold.settled || !fold.retained) return true
        CarryRowFold.Phase.HOLD -> if (!editing) return true
        CarryRowFold.Phase.OUT -> if (!fold.settled || fold.retained) return true
      }
    }
    return false
  }

  fun flashRow(rowId: String, pulses: Int) {
    if (!active || !isAttachedToWindow) return
    val now = now()
    // Reduced motion forces a single pulse; otherwise 0 or a negative count becomes 1.
    val effective = if (reduceMotion) 1 else maxOf(1, pulses)
    flash = CarryRowFlash(id = rowId, startedAt = now, pulses = effective)
    // Steps once right away so the first frame already shows the pulse.
    stepFlash(now)
    clock.start()
  }

  private fun stepFlash(now: Long) {
    val current = flash ?: return
    // Nanoseconds to milliseconds: 250_000_000 becomes 250.
    val elapsed = (now - current.startedAt) / 1_000_000f
    if (elapsed >= CarryDayRowGeometry.flashDurationMs(current.pulses)) {
      flash = null
      flashStrength = 0f
    } else {
      // If the row has left the list, the flash draws nothing but still lasts its full duration.
      val index = indexById[current.id]
      if (index != null) {
        val top = presentedTop(index)
        flashTop = top
        flashBottom = top + slotHeight(index)
        flashStrength = CarryDayRowGeometry.flashStrength(elapsed, current.pulses)
      } else {
        flashStrength = 0f
      }
    }
    invalidate()
  }

  /** Records the rows in sight and reports them once scrolling pauses. */
  private fun noteInSight(first: Int, last: Int) {
    // An empty range (first 5, last 3) is stored as -1, -1.
    val a = if (first <= last) first else -1
    val b = if (first > last) -1 else last
    if (a == sightFirst && b == sightLast) return
    sightFirst = a
    sightLast = b
    // A scroll fires continuously: schedule one read for the moment it stops.
    removeCallbacks(reportRange)
    postDelayed(reportRange, RANGE_REPORT_DELAY_MS)
  }

  private fun emit(said: () -> String, make: (Int) -> CarryDayListEvent) {
    overheard?.invoke(said())
    // `overheard` is called whatever the context is; events are dispatched only under a
    // ReactContext.
    val reactContext = context as? ReactContext ?: return
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
    dispatcher.dispatchEvent(make(UIManagerHelper.getSurfaceId(this)))
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = touch.onTouchEvent(event)

  /** The row under a y, where it is on screen — not where it rests. They differ through a fold. */
  private fun rowIndexAt(y: Float): Int {
    if (rows.isEmpty()) return -1
    // At rest, the layout: rows stand exactly where they are laid out, so it answers directly.
    if (motions.isEmpty() && folds.isEmpty() && drag == null) {
      if (y < 0f) return -1
      // Guesses the slot from the uniform height, then moves one slot either way against rowTop.
      // With 165 px rows, y 340 gives 2; if rowTop(2) is 350, the answer becomes 1.
      var index = (y / rowHeight).toInt()
      if (index > 0 && y < rowTop(index)) index--
      else if (y >= rowTop(index + 1)) index++
      return if (index in rows.indices) index else -1
    }
    // Several rows can cover the same y while they move; the one nearest its rest position wins.
    var best = -1
    var gap = Float.MAX_VALUE
    fun consider(index: Int) {
      if (index !in rows.indices) return
      val fold = folds[rows[index].id]
      // A row folded out of sight cannot be hit.
      if (fold != null && fold.unseen) return
      val top = presentedTop(index)
      if (y < top || y >= top + slotHeight(index)) return
      val distance = abs(top - rowTop(index))
      if (best < 0 || distance < gap) { best = index; gap = distance }
    }
    // Moving and dragged rows first, then the slots around y, widened by the furthest lift.
    for (id in motions.keys) indexById[id]?.let { consider(it) }
    drag?.let { indexById[it.id]?.let(::consider) }
    val slot = floor(y / rowHeight).toInt()
    // A negative lift means rows from lower slots may have risen over y. A lift of -400 px with
    // 165 px rows gives 3, so slots up to 3+1 below are checked.
    val rise = ceil(-furthestLift() / rowHeight).toInt()
    // Out-of-range slots are rejected inside consider.
    for (i in maxOf(0, slot - 1)..(slot + rise + 1)) consider(i)
    return best
  }

  /** What the finger is over — resolved at the finger's own row, by its own layout. */
  private fun hit(x: Float, y: Float): Hit? {
    val index = rowIndexAt(y)
    if (index < 0) return null
    val row = rows[index]
    val editing = isEditing(row)
    // The row view resolves the part in its own coordinates, hence y minus its presented top. A
    // row being edited takes no taps. Without a live view, the part is chosen by kind.
    val region = if (editing) NOWHERE else live[index]?.region(x, y - presentedTop(index))
      ?: when (row.kind) {
        CarryDayRowModel.Kind.TOGGLE -> CarryDayRowView.Region(CarryDayRowView.Part.TOGGLE)
        CarryDayRowModel.Kind.BOOKMARK -> NOWHERE
        else -> CarryDayRowView.Region(CarryDayRowView.Part.SURFACE)
      }
    return Hit(index, row.id, row.kind, editing, region)
  }

  private fun handleShown(x: Float, y: Float): Boolean {
    // The drag handle is the rightmost 53 dp, and only when dragging is enabled.
    if (!display.dragEnabled || x < width - density * CarryDayRowGeometry.DRAG_HANDLE_STRIP_WIDTH) return false
    val index = rowIndexAt(y)
    if (index < 0) return false
    val row = rows[index]
    return row.draggable && row.kind != CarryDayRowModel.Kind.TOGGLE && !isEditing(row)
  }

  // --- CarryDayRowTouch.Host --------------------------------

  override fun touchDown(x: Float, y: Float) {
    // Any earlier highlight or dim is released before the new press.
    endPress()
    // While a drag runs, presses record nothing.
    pressed = if (drag != null) null else hit(x, y)
    val hit = pressed ?: return
    when (hit.region.part) {
      // A toggle dims to half strength over 100 ms instead of getting the tint band.
      CarryDayRowView.Part.TOGGLE -> { dimmed = hit.id; fadeRow(hit.id, CarryDayRowGeometry.TOGGLE_PRESS_OPACITY, CarryDayRowGeometry.TOGGLE_PRESS_MS, now()) }
      CarryDayRowView.Part.NONE, CarryDayRowView.Part.LABEL -> Unit
      else -> {
        tintTop = presentedTop(hit.index)
        tintBottom = tintTop + slotHeight(hit.index)
        tint.aim(1f, CarryDayRowGeometry.PRESS_TINT_IN_MS, now(), CarryMotion::easeOut)
        clock.start()
        invalidate()
      }
    }
  }

  override fun holdAt(x: Float, y: Float): CarryDayRowTouch.Hold {
    if (drag != null) return CarryDayRowTouch.Hold.NONE
    // The handle zone wins over the row's own hold.
    if (handleShown(x, y)) return CarryDayRowTouch.Hold.DRAG
    val hit = hit(x, y) ?: return CarryDayRowTouch.Hold.NONE
    // Toggles, rows being edited and rows a fold retains offer no hold.
    val busy = hit.kind == CarryDayRowModel.Kind.TOGGLE || hit.editing ||
      folds[hit.id]?.retained == true
    return if (busy) CarryDayRowTouch.Hold.NONE else CarryDayRowTouch.Hold.EDIT
  }

  override fun touchTap() {
    // A tap without a recorded press does nothing. The press is cleared before act so the tap
    // can't fire twice.
    val hit = pressed ?: return
    pressed = null
    endPress()
    act(hit)
  }
  override fun touchLifted() = dropPress()

  private fun dropPress() {
    pressed = null
    endPress()
  }

  /** Keeps the press highlight on its row while rows move. */
  private fun followPress() {
    val hit = pressed ?: return
    if (motions.isEmpty() && folds.isEmpty()) return
    // If the row now sits at another index, the band stays where it is.
    if (indexById[hit.id] != hit.index) return
    val top = presentedTop(hit.index)
    if (top == tintTop) return
    // Shifting both edges by the same amount keeps the band's height.
    tintBottom += top - tintTop
    tintTop = top
  }

  private fun endPress() {
    // The tint fades out over 200 ms and only restarts the clock while it is still moving.
    if (tint.target != 0f) {
      tint.aim(0f, CarryDayRowGeometry.PRESS_TINT_OUT_MS, now(), CarryMotion::easeOut)
      if (!tint.settled) clock.start()
      invalidate()
    }
    val faded = dimmed ?: return
    dimmed = null
    val index = indexById[faded]
    // Restores the row's resting strength; a row no longer listed passes null to restStrength.
    fadeRow(faded, restStrength(index?.let { rows[it] }), CarryDayRowGeometry.TOGGLE_PRESS_MS, now())
  }

  private fun fadeRow(rowId: String, target: Float, ms: Float, now: Long) {
    val index = indexById[rowId]
    val view = if (index != null) live[index] else null
    if (index != null && view != null) {
      // A new fade starts from the last drawn strength, or 1 if the row was never drawn.
      val value = fades.getOrPut(rowId) { CarryTimedValue(drawnStrength[rowId] ?: 1f) }
      value.aim(target, ms, now)
      // A settled fade is dropped at once; a moving one needs the clock.
      if (value.settled) fades.remove(rowId) else clock.start()
      draw(index, view)
      return
    }
    // Without a view there is nothing to fade, so its state is discarded.
    fades.remove(rowId)
    drawnStrength.remove(rowId)
  }

  private fun act(hit: Hit) {
    if (hit.editing) return
    // Looks the row up again by id, because rows can move between press and tap.
    val index = indexById[hit.id] ?: return
    val row = rows[index]
    if (isEditing(row)) return
    when (hit.region.part) {
      CarryDayRowView.Part.NONE -> Unit
      CarryDayRowView.Part.LABEL -> sayRowTap(row.id, "label", -1)
      CarryDayRowView.Part.TOGGLE -> sayRowTap(row.id, "surface", -1)
      CarryDayRowView.Part.LINK -> sayRowTap(row.id, "link", hit.region.link)
      CarryDayRowView.Part.CHIP -> {
        val view = live[index] ?: return
        // With no thumbnail or no window position, nothing is reported.
        val box = thumbInWindow(view) ?: return
        val rowId = row.id
        overheard?.invoke("attachmentPress $rowId ${box.left} ${box.top} ${box.width()} ${box.height()}")
        val reactContext = context as? ReactContext ?: return
        val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
        val surfaceId = UIManagerHelper.getSurfaceId(this)
        dispatcher.dispatchEvent(
          CarryDayListEvent.attachmentPress(surfaceId, id, rowId, box.left.toDouble(), box.top.toDouble(), box.width().toDouble(), box.height().toDouble())
        )
      }
      CarryDayRowView.Part.CHECKBOX, CarryDayRowView.Part.SURFACE -> {
        val onCheckbox = hit.region.part == CarryDayRowView.Part.CHECKBOX
        // An editable task ticks from its checkbox always, and from its surface unless
        // tapCompletesOnCheckbox is set.
        if (row.kind == CarryDayRowModel.Kind.TASK && !row.readOnly &&
          (onCheckbox || !tapCompletesOnCheckbox)
        ) {
          tick(row.id)
          return
        }
        val isTask = row.kind == CarryDayRowModel.Kind.TASK
        // Otherwise the tap is reported, named "checkbox" only for a task's checkbox.
        sayRowTap(row.id, if (onCheckbox && isTask) "checkbox" else "surface", -1)
      }
    }
  }

  private fun sayRowTap(rowId: String, region: String, linkIndex: Int) {
    overheard?.invoke("rowTap $rowId $region $linkIndex")
    val reactContext = context as? ReactContext ?: return
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(this)
    dispatcher.dispatchEvent(CarryDayListEvent.rowTap(surfaceId, id, rowId, region, linkIndex))
  }

  /** The row's thumbnail in dp, relative to the React root view when there is one. */
  private fun thumbInWindow(view: CarryDayRowView): RectF? {
    val box = view.thumbBox() ?: return null
    if (!view.isAttachedToWindow) return null
    view.getLocationOnScreen(spot)
    var left = spot[0] + box.left
    var top = spot[1] + box.top
    var ancestor: ViewParent? = parent
    // Climbs to the nearest RootView. Without one, the box stays in screen coordinates.
    while (ancestor != null && ancestor !is RootView) ancestor = ancestor.parent
    (ancestor as? View)?.let {
      it.getLocationOnScreen(spot)
      left -= spot[0]
      top -= spot[1]
    }
    // Pixels to dp: a left of 330 px at density 2.75 becomes 120 dp.
    return RectF(left / density, top / density, (left + box.width()) / density, (top + box.height()) / density)
  }

  /*
   * Lays out a day's rows as views and handles holds on them: an edit hold reports a long press, and
   * a drag hold lifts a row that follows the finger, reorders the drawn rows as it crosses slots and
   * springs into place on release. dragBegan captures a CarryRowDrag snapshot, dragMoved feeds
   * followDrag, and dragEnded or standDown clear the drag, release scroll and call settleAfterDrag.
   * rows, indexById and live must stay in step, and reorderDrawn rebuilds all three together. Each
   * event goes both to the overheard hook as text and to the React event dispatcher.
   */

  override fun holdBegan(hold: CarryDayRowTouch.Hold, x: Float, y: Float) {
    // Any press already shown is cleared first, whatever kind of hold this is.
    dropPress()

    // A drag hold lifts the row under the handle.
    if (hold == CarryDayRowTouch.Hold.DRAG) {
      dragBegan(x, y)
      return
    }
    // Only an edit hold goes past here, and never while a row is lifted.
    if (hold != CarryDayRowTouch.Hold.EDIT || drag != null) return

    // An edit hold on a row that is not the toggle and not being edited reports a long press.
    val hit = hit(x, y)
    if (hit == null || hit.kind == CarryDayRowModel.Kind.TOGGLE || hit.editing) return

    // A row that is folding away keeps its hold to itself.
    if (folds[hit.id]?.retained == true) return

    // The event carries this view's id and the row id, and is dispatched only when the context is
    // a ReactContext.
    overheard?.invoke("rowLongPress ${hit.id}")
    (context as? ReactContext)?.let { context: ReactContext ->
      UIManagerHelper.getEventDispatcher(context)?.dispatchEvent(
        CarryDayListEvent.rowLongPress(UIManagerHelper.getSurfaceId(this), id, hit.id),
      )
    }
  }

  /** Whether a row may be lifted now. */
  private fun canLift(): Boolean =
    active &&
      isAttachedToWindow &&
      display.dragEnabled &&
      editingId.isEmpty() &&
      folds.isEmpty() &&
      held.isEmpty() &&
      pending.isEmpty()

  /** Lifts the row under the finger when its handle is shown. */
  private fun dragBegan(x: Float, y: Float) {
    // whyNoLift checks these same conditions in the same order and names the first that fails.
    if (drag != null || !canLift() || !handleShown(x, y)) {
      return
    }

    // A negative index means no row lies under y.
    val index = rowIndexAt(y)
    if (index < 0) {
      return
    }
    // band[0] and band[1] are used as the top and bottom of the visible band; without a band
    // nothing lifts.
    val band = visibleBand() ?: return
    val row = rows[index]
    val at = now()

    // Finds the toggle and counts the incomplete and pinned rows for the slot rule.
    var toggleIndex = -1
    var pinnedCount = 0
    var incompleteCount = 0
    for (i in rows.indices) {
      val other = rows[i]
      if (other.kind == CarryDayRowModel.Kind.TOGGLE) {
        toggleIndex = i
      } else if (!shown(other).completed) {
        // Completed rows count toward neither total, and a pinned row counts only while
        // incomplete; toggleIndex stays -1 when there is no toggle row.
        incompleteCount++
        if (other.pinned) pinnedCount++
      }
    }

    // The row lifts from where it currently stands, so a move already under way is not cut short.
    val rowTop = presentedTop(index)
    // Any slide or landing left on this row is dropped, since the finger now owns its position.
    motions.remove(row.id)
    landing.remove(row.id)
    // grab is the finger's depth inside the row and fingerY is measured from the band top; order
    // keeps the pre-lift order that dragEnded and putBack compare against.
    drag = CarryRowDrag(
      id = row.id,
      anchor = index,
      pinned = row.pinned && !shown(row).completed,
      pinnedCount = pinnedCount,
      incompleteCount = incompleteCount,
      itemCount = rows.size,
      fixedSlot = toggleIndex,
      order = rows.map { it.id },
      grab = y - rowTop,
      fingerY = y - band[0],
      top = rowTop,
      nowNanos = at,
    )

    // Reduced motion sets the lift level to 1 at once; otherwise it eases from 0, or from a level
    // already in progress.
    if (reduceMotion) {
      liftLooks[row.id] = CarryMotionValue.rest(1f)
    } else {
      aimLook(row.id, 1f, 0f, at)
    }
    // Scroll stays held until dragEnded or putBack releases it.
    holdScroll()
    watchEdges()
    CarryDayListHaptics.lift(this, hapticsEnabled)

    overheard?.invoke("dragStart ${row.id}")
    (context as? ReactContext)?.let { context ->
      UIManagerHelper.getEventDispatcher(context)?.dispatchEvent(
        CarryDayListEvent.dragStart(UIManagerHelper.getSurfaceId(this), id, row.id),
      )
    }
    followDrag(at)
    clock.start()
  }

  /** Moves the lifted row with the finger. */
  override fun dragMoved(x: Float, y: Float) {
    // This local named active is the drag, and it shadows the page-level active flag.
    val active = drag ?: return
    val band = visibleBand() ?: return
    val at = now()
    active.move(y - band[0], at)
    followDrag(at)
  }

  /** Lets go. The lifted row springs to its slot, and a changed order is reported. */
  override fun dragEnded() {
    val active = drag ?: return
    // If the lifted row's id left the model, the lift is put back instead of dropped in place.
    val anchor = indexById[active.id] ?: run {
      standDown("the lifted row left the model")
      return
    }
    val at = now()
    // drag is cleared before settleAfterDrag runs, so the deferred model and the redraw see no
    // lift.
    drag = null
    releaseScroll()
    if (reduceMotion) {
      // With reduced motion the lift is dropped at once.
      motions.remove(active.id)
      liftLooks.remove(active.id)
    } else {
      // The gap between where the row hangs and its slot top; hanging 300 px below with rowHeight
      // 120 raises spreadRows to at least ceil(2.5) = 3, capped at 12.
      val beginOffset = active.top - rowTop(anchor)
      // A clamped row was held at the band edge, so the finger's speed is not carried into the
      // spring.
      val velocity = if (active.clamped) 0f else active.velocity(at)
      val motion = CarryRowMotion(spring = CarryDayListDrag.spring)
      // Below both thresholds the motion stays at rest, and the next check removes it.
      if (abs(beginOffset) >= density * 0.5f || abs(velocity) >= density) {
        motion.offset = CarrySpringValue.from(beginOffset, 0f, at, velocity)
        landing.add(active.id)
        spreadRows = max(spreadRows, min(MOTION_SPREAD_MAX, ceil(abs(beginOffset) / rowHeight).toInt()))
      }

      if (motion.atRest) motions.remove(active.id) else motions[active.id] = motion
      aimLook(active.id, 0f, 1f, at)
    }

    CarryDayListHaptics.drop(this, hapticsEnabled)
    val finalOrder = rows.map { it.id }
    // Only a changed order is reported; dropping back on the starting slot reports nothing, and
    // the toggle row is left out of the ids.
    if (finalOrder != active.order) {
      // Each reorder carries a new sequence number.
      val seq = ++lastSeq
      orderSeq = seq
      val dataIds = rows.filter { it.kind != CarryDayRowModel.Kind.TOGGLE }.map { it.id }
      overheard?.invoke("reorder ${active.id} $seq ${dataIds.joinToString(",")}")
      (context as? ReactContext)?.let { context ->
        UIManagerHelper.getEventDispatcher(context)?.dispatchEvent(
          CarryDayListEvent.reorder(
            UIManagerHelper.getSurfaceId(this), id, dataIds, active.id, seq,
          ),
        )
      }
    }
    settleAfterDrag()
  }

  /** The touch was taken away: put the lift back without reporting a reorder. */
  override fun dragCancelled() {
    standDown("the touch was taken away")
  }

  /** Puts a lift back without reporting an order. */
  private fun standDown(why: String) {
    // With no lift this does nothing; otherwise the rows go back to the pre-lift order, animated
    // only while the page is shown and attached.
    if (drag == null) return
    putBack(animated = active && isAttachedToWindow, now = now())
    settleAfterDrag()
  }

  /**
   * Else is reached only when every check passes.
   */
  private fun whyNoLift(x: Float, y: Float): String = when {
    drag != null -> "a row is already in the air"
    !active -> "the page is not the one on screen"
    !isAttachedToWindow -> "not in a window"
    !display.dragEnabled -> "the sort is not manual"
    editingId.isNotEmpty() -> "an edit session"
    folds.isNotEmpty() -> "hide completed is folding a row"
    held.isNotEmpty() -> "a ticked row is held"
    pending.isNotEmpty() -> "a tick waits for its answer"
    !handleShown(x, y) -> "no handle under the finger"
    else -> "unknown"
  }

  /** Applies a model that waited out the drag, or redraws the rows in place. */
  private fun settleAfterDrag() {
    // scrollBefore is captured before adopt, and finishScroll runs even if adopt throws, unless a
    // transaction owns both.
    if (deferred != null) {
      if (!inTransaction) scrollBefore = scrollState()
      try {
        adopt(null, SystemClock.elapsedRealtimeNanos())
      } finally {
        if (!inTransaction) {
          finishScroll()
          scrollBefore = null
        }
      }
    } else {
      // With no deferred model, the rows are laid out and redrawn in place, and accessibility is
      // told the tree changed.
      drawnCount = -1
      layoutRows()
      drawMotion()
      invalidate()
      accessibility.invalidateRoot()
    }
    // The clock runs on only while isIdle is false.
    if (isIdle()) clock.stop() else clock.start()
  }

  private fun putBack(animated: Boolean, now: Long) {
    val active = drag ?: return
    drag = null
    releaseScroll()
    // Reduced motion forces a jump even when animation is asked for.
    val settle = animated && !reduceMotion
    val anchor = indexById[active.id]
    // Settling needs the row still in the model to find its slot top; otherwise the slide and lift
    // level are dropped.
    if (settle && anchor != null) {
      val motion = CarryRowMotion(spring = CarryDayListDrag.spring)
      motion.offset = CarrySpringValue.from(active.top - rowTop(anchor), 0f, now)
      if (motion.atRest) motions.remove(active.id) else motions[active.id] = motion
      landing.add(active.id)
      aimLook(active.id, 0f, 1f, now)
    } else {
      motions.remove(active.id)
      liftLooks.remove(active.id)
    }
    // If nothing moved during the drag, reorderDrawn sees the order already drawn and returns at
    // once.
    reorderDrawn(active.order, animated = settle, now = now)
  }

  /** Aims a row's lift level at [target], starting from wherever it currently sits, or [from] if it has none. */
  private fun aimLook(rowId: String, target: Float, from: Float, now: Long) {
    // Starting from the current level keeps a lift that reverses midway from jumping.
    val carried = liftLooks[rowId]?.value ?: from
    val level = CarryMotionValue.timed(CarryTimedValue.from(carried, target, CarryDayRowGeometry.DRAG_LIFT_MS, now))
    // A level that has settled at 0 or below is removed rather than stored.
    if (level.settled && level.value <= 0f) liftLooks.remove(rowId) else liftLooks[rowId] = level
  }

  /**
   * Reorders the drawn rows to match [order] without a new model. Rows that change slot slide there from where they
   * stood; the lifted row is left to the finger.
   */
  private fun reorderDrawn(order: List<String>, animated: Boolean, now: Long) {
    // An order of the wrong length, or the order already drawn, changes nothing.
    if (order.size != rows.size || order == rows.map { it.id }) return
    val wanted = HashMap<String, CarryDayRowModel>()
    val targetTops = HashMap<String, Float>()

    // The views ride with their rows.
    val survivingViews = HashMap<String, CarryDayRowView>()
    for (i in rows.indices) {
      val row = rows[i]
      wanted[row.id] = row
      // Records where each row shows now, slide included, before the order changes; the slides
      // below start from here.
      targetTops[row.id] = presentedTop(i)
      live[i]?.let { survivingViews[row.id] = it }
    }
    val reordered = order.mapNotNull { wanted[it] }
    // An id in order that no row has shortens the list, and the reorder is abandoned before any
    // state changes.
    if (reordered.size != rows.size) return
    val before = HashMap(indexById)
    // ruleId is kept by slot, not by row: afterwards it names whichever row sits at the old index.
    val selectedIndex = ruleId?.let { indexById[it] } ?: -1
    rows = reordered
    reindex()
    if (selectedIndex in rows.indices) ruleId = rows[selectedIndex].id
    // live is rebuilt by id, so each view moves with its row to the new slot and is repositioned
    // by place.
    live.clear()
    for ((rowId, view) in survivingViews) {
      val fresh = indexById[rowId] ?: continue
      live[fresh] = view
      place(view, fresh)
    }
    var maxDistance = 0f
    for (i in rows.indices) {
      val row = rows[i]
      // Rows that kept their index, and the lifted row, get no slide.
      if (before[row.id] == i || row.id == drag?.id) continue
      val motion = motions[row.id] ?: CarryRowMotion()

      // The row starts from where it was standing and lands on its new slot.
      val distance = (targetTops[row.id] ?: rowTop(i).toFloat()) - rowTop(i)
      if (animated) {
        motion.spring = CarryDayListDrag.spring
        // The spring starts at the old-minus-new gap and keeps any running velocity; with slots a
        // rowHeight apart, a row moving from slot 3 to 2 starts at +rowHeight and springs to 0.
        motion.offset = CarrySpringValue.from(distance, 0f, now, motion.offset.velocity)
        maxDistance = max(maxDistance, abs(distance))
      } else {
        motion.offset = CarrySpringValue(0f)
      }
      if (motion.atRest) motions.remove(row.id) else motions[row.id] = motion
    }
    // spreadRows only grows here, up to 12, from the longest slide measured in row heights.
    spreadRows = max(spreadRows, min(MOTION_SPREAD_MAX, ceil(maxDistance / rowHeight).toInt()))
    drawnCount = -1
  }

  /** Moves the lifted row under the finger and, if its slot changed, reorders the drawn rows. */
  private fun followDrag(now: Long) {
    val active = drag ?: return
    // Nothing moves once the lifted row has left the model or the band is gone.
    val anchor = indexById[active.id] ?: return
    val band = visibleBand() ?: return

    // The lifted row's top follows the finger, clamped so it never leaves the band.
    val unclamped = active.fingerY - active.grab
    val nextTop = CarryDayListDrag.liftedRowTop(
      unclamped, rowHeight, topInset * density, (band[1] - band[0]).toFloat(), bottomInset * density,
    )
    // A clamped row makes dragEnded drop the release velocity.
    active.clamped = nextTop != unclamped
    // nextTop is measured from the band top, so band[0] is added back.
    active.top = band[0] + nextTop
    // The slot comes from the snapshot taken at lift, not from the current rows.
    val slot = CarryDayListDrag.dragTargetSlot(
      visualY = active.top,
      rowHeight = rowHeight,
      anchor = active.anchor,
      pinned = active.pinned,
      pinnedCount = active.pinnedCount,
      incompleteCount = active.incompleteCount,
      itemCount = active.itemCount,
      fixedSlot = active.fixedSlot,
    )
    // A slot outside rows counts as no change.
    if (slot == anchor || slot !in rows.indices) {
      // The slot held, so only the lifted row is redrawn.
      live[anchor]?.let { draw(anchor, it) }
    } else {
      // For example, a,b,c,d with b at anchor 1 and slot 3 becomes a,c,d and then a,c,d,b.
      val order = rows.map { it.id }.toMutableList()
      order.removeAt(anchor)
      order.add(slot, active.id)
      reorderDrawn(order, animated = !reduceMotion, now = now)

      // Lay out and draw now so the new slots show in this frame.
      layoutRows()
      drawMotion()
      CarryDayListHaptics.slot(this, hapticsEnabled)
    }
    invalidate()
  }

  /*
   * A ViewGroup that draws the rows of a day list and drives all of their animation from one shared
   * frame clock. advance(now) is the per-frame entry point. It steps tick runs and fades, then drag,
   * motions, landings, folds, ghosts and the other effects, then invalidates, and stops the clock
   * once isIdle finds nothing moving. Per-row state lives in maps keyed by row id and is resolved to
   * a view through indexById and then live, so a row without a live view keeps its state but is not
   * redrawn. tick handles a completion toggle, and holdModel merges an incoming model into the rows
   * already shown.
   */

  /** Now, in uptime nanoseconds, never earlier than the last frame. */
  private fun now(): Long = maxOf(SystemClock.uptimeMillis() * 1_000_000L, lastFrame)

  private class Edges(val rowTop: Float, val scrollY: Float, val viewport: Float, val setback: CarryAutoScrollSetback)

  /**
   * Returns null unless a drag, scroll state and visible band all exist. With fingerY 300, grab
   * 20 and offset 100, rowTop is 380 in content coordinates. The new setback is stored back on
   * the drag, so the next frame starts from it.
   */
  private fun watchEdges(): Edges? {

    val held = drag ?: return null
    val scroll = scrollState() ?: return null
    val band = visibleBand() ?: return null
    val offset = scroll.offsetY.toFloat()
    val rowTop = held.fingerY - held.grab + offset
    val viewport = (band[1] - band[0]).toFloat()
    /**
     * bottomInset is scaled by density here, and the extra margin passed is 10 dp.
     */
    val setback = CarryDayListDrag.autoScrollSetback(rowTop, rowHeight, offset, viewport, bottomInset * density, density * CarryDayRowGeometry.AUTO_SCROLL_PUSH, held.setback)
    held.setback = setback

    return Edges(rowTop, offset, viewport, setback)
  }

  private fun stepDrag(now: Long) {

    // Lift looks ease on their own, also with nothing held; a look that settles at zero is dropped.
    liftLooks.entries.iterator().apply {
      while (hasNext()) {
        val (id, look) = next()
        if (look.settled) continue
        look.advance(now)
        if (look.settled && look.value <= 0f) {
          remove()
        }
        if (id != drag?.id) {
          indexById[id]?.let { live[it]?.let { view -> draw(it, view) } }
        }
      }
    }

    val grip = drag ?: return
    // Converts the nanosecond gap since the previous drag frame into seconds.
    val dt = (now - grip.frameTime) / 1e9f
    grip.frameTime = now

    val scroll = scrollState()

    // When dt is not positive, as on a second call with the same time, auto-scroll is skipped
    // for this frame.
    val edges = if (dt > 0f && scroll != null) watchEdges() else null

    if (scroll != null && edges != null) {
      val maxY = scroll.maxOffsetY.toFloat()
      val intent = CarryDayListDrag.autoScrollIntent(edges.rowTop, rowHeight, edges.scrollY, edges.viewport, bottomInset * density, maxY, edges.setback)
      if (intent.dir != 0) {
        val speed = CarryDayRowGeometry.autoScrollSpeed(intent.depth, maxY)
        // scrollOwed carries the sub-pixel remainder between frames. Offset 100, dir 1,
        // speed 300 and dt 0.016 give 104.8, which rounds to 105; if the host lands on
        // 105, the owed amount is -0.2. A gap of 1 px or more, such as from host clamping,
        // resets it to 0.
        val moved = (scroll.offsetY + intent.dir * speed * dt + grip.scrollOwed).coerceIn(0f, maxY)
        val nextOffset = Math.round(moved)
        if (nextOffset != scroll.offsetY) moveScroll(nextOffset)
        // Reads back where the scroll view actually landed, falling back to the requested
        // offset when there is no scroll view.
        val actual = (scrollView?.scrollY ?: nextOffset).toFloat()
        val owed = moved - actual
        grip.scrollOwed = if (abs(owed) < 1f) owed else 0f
      } else {
        grip.scrollOwed = 0f
      }
    }

    // The held row follows the finger even when there is no scroll state or no auto-scroll.
    followDrag(now)
  }

  private fun settleLanding() {

    if (landing.isEmpty()) return
    // A landing row has arrived once it has neither a motion nor a lift look left.
    val arrived = landing.filter { it !in motions && it !in liftLooks }
    if (arrived.isEmpty()) return
    landing.removeAll(arrived.toSet())
    // Redraw each row that has come to rest, then lay the rows out again.
    arrived.forEach { id -> indexById[id]?.let { index -> live[index]?.let { draw(index, it) } } }
    drawnCount = -1
    layoutRows()
  }

  private fun airborne(): List<Int> {
    // Gives the dragged row's index first, then the landing rows; ids with no index are
    // skipped.
    if (drag == null && landing.isEmpty()) return emptyList()
    val indices = ArrayList<Int>(landing.size + 1)
    drag?.let { indexById[it.id]?.let(indices::add) }
    landing.forEach { id -> indexById[id]?.let(indices::add) }
    return indices
  }

  private fun inFingerOrder(model: List<CarryDayRowModel>): List<CarryDayRowModel> {
    val byId = HashMap<String, CarryDayRowModel>()
    model.forEach { byId[it.id] = it }
    // Ids returned by heldOrder that are not in the model are dropped by mapNotNull.
    return CarryDayListDrag.heldOrder(rows.map { it.id }, model.map { it.id })
        .mapNotNull { byId[it] }
  }

  /**
   * Walks the rows already shown, in their current order. An identical incoming row is left
   * alone, and an incoming change replaces it in place. A row missing from the input but listed
   * in parsed.fold, if it is an uncompleted task, is marked ticked and returned as acknowledged.
   * Any other missing row stays as it is. Incoming ids not already in rows are not added here;
   * only their ids are kept in modelIds.
   */
  private fun holdModel(parsed: CarryDayListModel, moves: Boolean, now: Long): Set<String> {
    val incoming = HashMap<String, CarryDayRowModel>()
    parsed.rows.forEach { incoming[it.id] = it }
    val acked = HashSet<String>()
    val held = rows.toMutableList()
    for (index in held.indices) {
      val was = held[index]
      val wasCompleted = shown(was).completed
      val update = incoming[was.id]
      if (update != null) {
        if (update.isSame(was)) continue
        held[index] = update
      } else if (parsed.fold.contains(was.id) && was.kind == CarryDayRowModel.Kind.TASK && !wasCompleted) {
        held[index] = was.ticked(true)
        acked.add(was.id)
      } else {
        continue
      }
      // A task whose shown completion changed gets a new tick run, or loses its run when moves are off.
      if (was.kind == CarryDayRowModel.Kind.TASK && shown(held[index]).completed != wasCompleted) {
        tickedAt[was.id] = now
        if (moves) {
          startRun(was.id, !wasCompleted, mark = true, now = now)
        } else {
          runs.remove(was.id)
        }
      }
    }
    rows = held
    // The fold set of the previous deferred model is carried into the new one.
    deferred = parsed.waited(deferred?.fold.orEmpty())
    modelIds = parsed.rows.map { it.id }
    accessibility.forget()
    return acked
  }

  private fun tick(rowId: String) {

    // Unknown ids are ignored.
    val index = indexById[rowId] ?: return
    val was = shown(rows[index]).completed
    val target = !was
    // Each tap gets a fresh sequence number, so a reply to an older tap can be told apart from
    // the latest one.
    val seq = ++lastSeq
    pending[rowId] = PendingTick(target, seq)
    if (reduceMotion) {
      // Reduce motion: no tick run.
      runs.remove(rowId)
    } else {
      startRun(rowId, target, mark = true, now = now())
    }
    val at = now()
    tickedAt[rowId] = at
    // Entrance folds are left untouched. Completing a row either folds at once, when its exit
    // or gap has already begun, or holds first. Undoing a row turns the fold back and, if the
    // fold is retained, waits on this tap's sequence.
    folds[rowId]?.let { fold ->
      if (!fold.entrance) {
        if (!was) {
          fold.awaiting = null
          if (fold.exit.value > 0f || fold.gap.value > 0f) {
            fold.fold(at)
          } else {
            // Not folding yet: hold for foldHoldNanos first.
            fold.phase = CarryRowFold.Phase.HOLD
            fold.holdUntil = at + foldHoldNanos
          }
        } else {
          if (fold.retained) fold.awaiting = seq
          fold.turnBack(at)
        }
        clock.start()
      }
    }
    // Aims and redraws the row view only when it is live; accessibility and listeners are told
    // either way.
    live[index]?.let { view -> aim(view, index); draw(index, view) }
    accessibility.rowChanged(rowId)
    overheard?.invoke("toggleComplete $rowId $target $seq")
    // The React event is only sent when the context is a ReactContext; overheard has already
    // fired by then.
    val reactContext = context as? ReactContext ?: return
    UIManagerHelper.getEventDispatcher(reactContext)?.dispatchEvent(CarryDayListEvent.toggleComplete(UIManagerHelper.getSurfaceId(this), id, rowId, target, seq))
  }

  private fun startRun(rowId: String, target: Boolean, mark: Boolean, now: Long) {
    val prior = runs[rowId]
    // A reversed tap continues from the prior run's current strike; for example, a strike at
    // 0.4 with target false runs from 0.4 to 0. With no prior run it starts from 0 toward
    // done, or from 1 toward undone.
    val from = prior?.strike(now) ?: if (target) 0f else 1f
    runs[rowId] = TickRun(from, if (target) 1f else 0f, now, mark, target)
    clock.start()
  }

  internal fun advance(now: Long) {

    // Set first, so every now() call made during this frame returns at least this time.
    lastFrame = now

    runs.entries.iterator().apply {
      while (hasNext()) {
        val (rowId, run) = next()
        val done = run.done(now)
        if (done) remove()
        // A finished run clears the view's tick; otherwise the view gets this frame's
        // value.
        indexById[rowId]?.let { live[it]?.setTick(if (done) null else run.frame(now)) }
      }
    }
    fades.entries.iterator().apply {
      while (hasNext()) {
        val (rowId, fade) = next()
        fade.advance(now)
        // A settled fade is removed but the row is still drawn once more, so its final
        // value shows.
        if (fade.settled) remove()
        indexById[rowId]?.let { live[it]?.let { view -> draw(it, view) } }
      }
    }
    stepDrag(now)
    stepMotion(now)
    settleLanding()
    stepFolds(now)
    stepGhosts(now)
    // Settles once within 0.1 dp of rest.
    if (!endSpring.settled) endSpring.advance(now, CarryMotion.settle, rest = density * 0.1f)
    applyEnd()
    stepToggle(now)
    stepFlash(now)
    stepLook(now)
    stepPulse(now)
    followPress()
    if (!tint.settled) tint.advance(now)
    // The idle check runs after every step, so anything started during this frame keeps the
    // clock running.
    invalidate()
    if (isIdle()) clock.stop()
  }

  private fun isIdle(): Boolean = runs.isEmpty() && fades.isEmpty() && tint.settled && motions.isEmpty() && ghosts.isEmpty() && endSpring.settled && flash == null && handleFade == null && !badgeMark.moving && !fillMark.moving && toggleTurn.settled && !foldsNeedClock() && !dragNeedsClock() && !breathing

  /** A held drag, or a lift look that is still easing, needs the clock. */
  private fun dragNeedsClock(): Boolean = drag != null || liftLooks.values.any { !it.settled }

  /**
   * Hover events go to accessibility first and reach the default handling only if it does not
   * consume them.
   */
  override fun dispatchHoverEvent(event: MotionEvent): Boolean = accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

  /**
   * Performs a row's main action without a touch. It returns false for an unknown id or a row
   * being edited. The region depends on the kind: toggles hit their toggle, bookmarks their
   * label, and other rows the surface.
   */
  private fun activate(rowId: String): Boolean {
    val index = indexById[rowId] ?: return false
    val row = rows[index]
    if (isEditing(row)) return false
    val part = when (row.kind) {
      CarryDayRowModel.Kind.TOGGLE -> CarryDayRowView.Part.TOGGLE
      CarryDayRowModel.Kind.BOOKMARK -> CarryDayRowView.Part.LABEL
      else -> CarryDayRowView.Part.SURFACE
    }
    act(Hit(index, row.id, row.kind, editing = false, CarryDayRowView.Region(part)))
    return true
  }

  /** Summary of the press, tint, pending ticks, running animations and clock state. */
  fun probe(): String {
    // Sorting by key keeps the output stable, for example "(a->done#3),(b->undo#4)".
    val ticks = pending.entries.sortedBy { it.key }.joinToString(",") {
      "(${it.key}->${if (it.value.completed) "done" else "undo"}#${it.value.seq})"
    }
    return "pressed=${pressed?.id ?: "-"} tint=${tint.target} " + "pending=[$ticks] runs=${runs.keys.sorted()} fades=${fades.keys.sorted()} " + "clock=${clock.isRunning}"
  }

  /*
   * Hosts the rows of a day list as one ViewGroup, keeping the row models, a row-id-to-index map,
   * live row views keyed by index, and per-row motion, fade and fold state that a frame clock
   * advances through postOnAnimation. Touches are always taken by the container, and accessibility
   * exposes each row as a virtual view mapped back to its row id. The probe methods copy the current
   * animation and drag state into plain value objects at call time. TickRun turns elapsed
   * nanoseconds into strike and sweep progress for a row's tick.
   */

  /**
   * Null when the id is unknown or no live view exists at that index.
   */
  fun rowView(rowId: String): View? = indexById[rowId]?.let { live[it] }
  /**
   * Fade defaults to 1 for a motion that has no fade value.
   */
  fun motionProbe() = MotionProbe(
    offsets = motions.mapValues { it.value.offset.value },
    velocities = motions.mapValues { it.value.offset.velocity },
    fades = motions.mapValues { it.value.fade?.value ?: 1f },
    ghosts = ghosts.size,
    keptEnd = keptEnd,
    flash = flashStrength,
    flashTop = flashTop,
    running = clock.isRunning
  )

  // Rows take every touch themselves; children never see the gesture first.
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

  class MotionProbe(
    val offsets: Map<String, Float>,
    val velocities: Map<String, Float>,
    val fades: Map<String, Float>,
    val ghosts: Int,
    val keptEnd: Int,
    val flash: Float,
    val flashTop: Float,
    val running: Boolean
  )

  /**
   * Lets accessibility services read and activate rows that are drawn by this container rather
   * than being child views.
   */
  private inner class RowsAccessibility : ExploreByTouchHelper(this@CarryDayListContentView) {
    private val nodeOf = HashMap<String, Int>()
    private val rowOf = SparseArray<String>()
    private var nextNode = 0

    // Virtual view ids stay stable per row id for as long as the row exists.
    private fun node(rowId: String): Int = nodeOf.getOrPut(rowId) {
      // Ids count up from 0 and are never reused, because nextNode only increases.
      val id = nextNode++
      rowOf.put(id, rowId)
      id
    }

    /**
     * Drops both directions of the mapping for every row id no longer in indexById; removal
     * goes through the iterator so the map is not changed while it is being walked.
     */
    fun forget() {
      if (nodeOf.isNotEmpty()) {
        val iterator = nodeOf.entries.iterator()
        while (iterator.hasNext()) {
          val entry = iterator.next()
          if (!indexById.containsKey(entry.key)) {
            rowOf.remove(entry.value)
            iterator.remove()
          }
        }
      }
    }

    /**
     * Rows that were never given a node id are ignored.
     */
    fun rowChanged(rowId: String) {
      nodeOf[rowId]?.let { invalidateVirtualView(it) }
    }

    override fun getVirtualViewAt(x: Float, y: Float): Int {
      val index = rowIndexAt(y)
      // A negative index means no row lies under y, so the touch belongs to the host.
      if (index < 0) return HOST_ID
      return node(rows[index].id)
    }

    /**
     * Every row is listed whatever the scroll position, and listing also assigns the node ids.
     */
    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
      for (row in rows) {
        virtualViewIds.add(node(row.id))
      }
    }

    override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
      val index = rowOf[virtualViewId]?.let { indexById[it] }
      // A node whose row is gone still gets bounds, because the helper rejects a node that
      // has none.
      if (index == null) {
        node.contentDescription = ""
        node.setBoundsInParent(Rect(0, 0, 1, 1))
        return
      }
      val model = shown(rows[index])
      node.contentDescription = CarryDayRowView.spokenLabel(model, display)
      // Width and height are each at least 1 px; for example, if both rowTop(index) and
      // rowTop(index + 1) are 100, the bottom becomes 101.
      node.setBoundsInParent(
        Rect(
          0,
          rowTop(index),
          maxOf(1, width),
          maxOf(rowTop(index) + 1, rowTop(index + 1))
        )
      )
      CarryDayRowHostView.describe(model, node)
      // Rows being edited are not offered a click action.
      if (!isEditing(model)) {
        node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        node.isClickable = true
      }
    }

    override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
      val rowId = rowOf[virtualViewId] ?: return false
      // Click, expand and collapse all lead to activate; any other action is reported as not
      // handled.
      return when (action) {
        AccessibilityNodeInfoCompat.ACTION_CLICK,
        AccessibilityNodeInfoCompat.ACTION_EXPAND,
        AccessibilityNodeInfoCompat.ACTION_COLLAPSE -> activate(rowId)
        else -> false
      }
    }
  }

  class FoldProbe(
    val drawn: List<String>,
    val phases: Map<String, String>,
    val exits: Map<String, Float>,
    val gaps: Map<String, Float>,
    val retained: Set<String>,
    val held: List<String>,
    val follow: Float,
    val turn: Float
  )
  /**
   * Fold phase names are lowercased, and held ids are sorted so the result does not depend on
   * map order.
   */
  fun foldProbe() = FoldProbe(
    drawn = rows.map { it.id },
    phases = folds.mapValues { it.value.phase.name.lowercase() },
    exits = folds.mapValues { it.value.exit.value },
    gaps = folds.mapValues { it.value.gap.value },
    retained = folds.filterValues { it.retained }.keys.toSet(),
    held = held.keys.sorted(),
    follow = followShift,
    turn = toggleTurn.value
  )

  /**
   * Null for an id that is not currently in rows.
   */
  fun drawnTop(rowId: String): Float? = indexById[rowId]?.let(::presentedTop)

  class DragProbe(
    val held: String?,
    val top: Float,
    val looks: Map<String, Float>,
    val landing: List<String>,
    val riding: Set<String>,
    val orderSeq: Int,
    val waiting: Boolean
  )
  fun dragProbe() = DragProbe(
    held = drag?.id,
    top = drag?.top ?: 0f,
    looks = liftLooks.mapValues { it.value.value },
    landing = landing.sorted(),
    riding = motions.filterValues { it.spring === CarryDayListDrag.spring }.keys.toSet(),
    orderSeq = orderSeq ?: 0,
    waiting = deferred != null
  )

  fun ruleBottom(): Float? {
    val id = ruleId ?: return null
    val index = indexById[id] ?: return null
    // A row that is dragged, landing or riding the drag spring measures from its layout slot
    // top instead of its presented top; the slot height is then added in either case.
    val top = if (drag?.id == id || id in landing ||
      motions[id]?.spring === CarryDayListDrag.spring
    ) {
      rowTop(index).toFloat()
    } else presentedTop(index)
    return top + slotHeight(index)
  }


  /**
   * startedAt and now are in nanoseconds; the sweep starts 20 ms after the start and lasts 620
   * ms.
   */
  private class TickRun(
    val from: Float,
    val to: Float,
    val startedAt: Long,
    val sweeps: Boolean,
    val forward: Boolean
  ) {
    /**
     * When sweeping, the run is done only once 640 ms have passed and the strike duration has
     * also elapsed.
     */
    fun done(now: Long): Boolean {
      val ms = elapsedMs(now)
      return ms >= CarryDayRowGeometry.strikeDrawMs() &&
        (!sweeps || ms - CarryDayRowGeometry.SWEEP_DELAY_MS >= CarryDayRowGeometry.SWEEP_DURATION_MS)
    }

    fun strike(now: Long): Float = from + (to - from) *
      CarryMotion.easeOutCubic(elapsedMs(now) / CarryDayRowGeometry.strikeDrawMs())

    fun frame(now: Long): CarryDayRowView.Tick {
      // Sweep is -1 when there is no sweep or it has finished, and 0 during the first 20 ms;
      // at 330 ms the raw value is 310 / 620 = 0.5 before easing.
      val sweep = if (!sweeps) -1f else {
        val raw = (elapsedMs(now) - CarryDayRowGeometry.SWEEP_DELAY_MS) / CarryDayRowGeometry.SWEEP_DURATION_MS
        when {
          raw >= 1f -> -1f
          raw <= 0f -> 0f
          else -> CarryMotion.easeOutCubic(raw)
        }
      }
      return CarryDayRowView.Tick(strike(now), sweep, forward)
    }

    /**
     * Converts nanoseconds to milliseconds as a float.
     */
    private fun elapsedMs(now: Long) = (now - startedAt) / 1_000_000f
  }

  private companion object {
    const val MOTION_SPREAD_MAX = 12
    const val OVERSCAN_ROWS = 2
    const val PIXEL_SLACK = 1f
    const val RANGE_REPORT_DELAY_MS = 200L
    /**
     * Half a second in nanoseconds, on the same clock as elapsedRealtimeNanos.
     */
    const val RECENT_TICK_NANOS = 500_000_000L

    /**
     * A single shared region whose part is NONE.
     *
     * A region that takes no taps.
     */
    val NOWHERE = CarryDayRowView.Region(CarryDayRowView.Part.NONE)

    /**
     * Formats an entry as id, completed and seq joined by colons, for example a:true:3.
     */
    internal fun formatProbeEntry(
      entry: Map.Entry<String, PendingTick>
    ): CharSequence =
      "${entry.key}:${entry.value.completed}:${entry.value.seq}"
  }
}
