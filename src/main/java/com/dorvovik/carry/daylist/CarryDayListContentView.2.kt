/*
 * Renders a model of day rows as a custom-drawn ViewGroup and keeps the enclosing scroll position
 * steady while that model changes. setModel only stores the incoming JSON and marks it unread;
 * commit parses it at most once per new string and hands the result to adopt. commit and settling
 * capture the scroll state, run the change, then settle and clear the capture. React mount
 * transactions suppress that capture and settle, with the bracket driven by the UIManagerListener.
 * The visible row range reaches React through reportRange, which sends an event only when the
 * range differs from the last one sent.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.uimanager.UIManagerHelper
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * It observes scroll and layout changes itself and acts as the host that CarryDayRowTouch calls
 * back into.
 */
class CarryDayListContentView(context: Context) :
    ViewGroup(context),
    ViewTreeObserver.OnScrollChangedListener,
    View.OnLayoutChangeListener,
    CarryDayRowTouch.Host {

  /**
   * Captures what a touch landed on: the row's index and id, its kind, whether it was being
   * edited, and the region within the row.
   */
  private class Hit(val index: Int, val id: String, val kind: CarryDayRowModel.Kind, val editing: Boolean, val region: CarryDayRowView.Region)

  private class PendingTick(val completed: Boolean, val seq: Int)

  /** How a settle scroll moves: the offset shift and an optional position to reveal. */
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
    /** The furthest the content can scroll inside the padded viewport. */
    val maxOffsetY get() = max(0, contentHeight - (viewport - padTop - padBottom))
  }

  private var bottomInsetValue = 0f
  private var breathing = false
  private var deferred: CarryDayListModel? = null
  private var dimmed: String? = null
  private var drag: CarryRowDrag? = null
  var dragEnabled = false
  private var flash: CarryRowFlash? = null
  private var flashBottom = 0f
  private var flashStrength = 0f
  private var flashTop = 0f
  private var followShift = 0f
  private var handleFade: CarryTimedValue? = null
  var hapticsEnabled = false
  private var hasApplied = false
  private var inTransaction = false
  private var json: String? = null
  private var keptEnd = 0
  private var lastFrame = 0L
  private var lastSeq = 0
  private var mounting: UIManager? = null
  private var orderSeq: Int? = null
  private var overflowHost: View? = null
  private var overflowTouch = false
  private var overheard: ((String) -> Unit)? = null
  private var pressed: Hit? = null
  private var pulsing = false
  var reduceMotion = false
  private var ruleId: String? = null
  private var scrollBefore: ScrollState? = null
  private var scrollHeld: ViewGroup? = null
  private var scrollObserver: ViewTreeObserver? = null
  private var scrollPlan: ScrollPlan? = null
  private var scrollView: ViewGroup? = null
  private var seenScrollY = 0
  private var spreadRows = 0
  var tapCompletesOnCheckbox = false
  private var tintBottom = 0f
  private var tintTop = 0f
  var topInset = 0f
  var trailingBadge = false
  var trailingFill = false
  private var version = 0
  val palette = CarryDayRowPalette()
  var fontScale = 1f
  var editingId = ""
  var active = true
  /**
   * Starts true, so a commit before any setModel parses nothing and passes null to adopt.
   */
  private var jsonRead = true
  private var lookChanged = true
  private val density = resources.displayMetrics.density
  /**
   * Sixty density-independent pixels in raw pixels, for example 165 px at density 2.75.
   */
  private val rowHeight = density * 60f
  private var display = CarryDayRowView.Display()
  private var rows: List<CarryDayRowModel> = emptyList()
  private val indexById = HashMap<String, Int>()
  private var modelIds: List<String> = emptyList()
  private val rulePaint = Paint()
  private val live = HashMap<Int, CarryDayRowView>()
  private val free = ArrayList<CarryDayRowView>()
  /**
   * The value -1 marks that nothing has been drawn or sighted yet.
   */
  private var drawnFirst = -1
  private var drawnLast = -1
  private var drawnCount = -1
  private var drawnEditingId = ""
  private var sightFirst = -1
  private var sightLast = -1
  /**
   * These start at -2, which differs from the initial -1 sight values, so the first report always
   * fires even when no row is in sight.
   */
  private var reportedFirst = -2
  private var reportedLast = -2

  /** Reports the visible row range to React when it changed since the last report. */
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
  private val tint = CarryTimedValue(0f)
  private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val tintBox = RectF()
  private val pending = HashMap<String, PendingTick>()
  private val runs = HashMap<String, TickRun>()
  private val fades = HashMap<String, CarryTimedValue>()
  private val drawnStrength = HashMap<String, Float>()
  private val clock = CarryDayListClock(::onFrame)
  private val motions = HashMap<String, CarryRowMotion>()
  private val ghosts = ArrayList<CarryRowGhost>()
  private val folds = HashMap<String, CarryRowFold>()
  private var held = HashMap<String, Long>()
  private val tickedAt = HashMap<String, Long>()
  private var shifts = FloatArray(1)
  private var toggleTurn = CarryMotionValue.rest(0f)
  private val liftLooks = HashMap<String, CarryMotionValue>()
  private val landing = HashSet<String>()
  private val badgeMark = CarryMarkMotion()
  private val fillMark = CarryMarkMotion()
  private var endSpring = CarrySpringValue(0f)
  private var clipToPaddingWas = true
  private val followed = ArrayList<WeakReference<View>>()
  private val following = ArrayList<View>()
  private val overflowListener = View.OnTouchListener { _, event -> onOverflowTouch(event!!) }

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
     */
    val NOWHERE = CarryDayRowView.Region(CarryDayRowView.Part.NONE)
  }
}
