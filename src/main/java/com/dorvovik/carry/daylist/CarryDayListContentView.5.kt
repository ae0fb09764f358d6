/*
 * Lays out fixed-height day rows inside a scroll view and animates each change from one row list
 * to the next. When the rows change, planMotion diffs the old and new ids. It turns leaving rows
 * and movers into fading ghosts, gives entering rows folds or entry motions, and springs staying
 * rows from where they were drawn to their new place. The clock then steps motions, ghosts, look
 * and pulses, and each live row is redrawn through draw. Fabric mount callbacks bracket each
 * transaction: the scroll state is recorded before the mount, and finishScroll applies the planned
 * shift and reveal after it, so the rows appear to stay put.
 */
package com.dorvovik.carry.daylist

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.facebook.react.views.scroll.ReactScrollViewHelper
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class CarryDayListContentView(context: Context) : ViewGroup(context), ViewTreeObserver.OnScrollChangedListener, View.OnLayoutChangeListener, CarryDayRowTouch.Host {
  private class ScrollState(
    val offsetY: Int,
    val contentHeight: Int,
    val viewport: Int,
    val padTop: Int,
    val padBottom: Int,
  ) {
    /**
     * The visible content height is the viewport minus both paddings. For example, content 1200,
     * viewport 800 and pads 40 and 60 give 1200 - 700 = 500. Content shorter than the padded
     * viewport clamps to 0.
     */
    val maxOffsetY: Int get() = max(0, contentHeight - (viewport - padTop - padBottom))
  }

  /**
   * finishScroll adds shift to the offset from before the mount. When reveal is set, it is in dp:
   * it is multiplied by density and scrolled to only if it lies below the current offset.
   */
  private class ScrollPlan(
    val shift: Int,
    val reveal: Float?,
  )

  private val density = resources.displayMetrics.density
  /**
   * 60 dp in pixels, so 180 px at density 3. It turns glide reach into extra rows and feeds the
   * scroll shift.
   */
  private val rowHeight = 60f * density

  private var display = CarryDayRowView.Display()
  private var rows: List<CarryDayRowModel> = emptyList()
  /**
   * Holds the index of each id in the current rows; planMotion reads it as the incoming side of
   * the diff.
   */
  private val indexById = HashMap<String, Int>()

  // Mounted rows, by their current index.
  private val live = HashMap<Int, CarryDayRowView>()

  /**
   * Reset to -1 whenever spreadRows or landing changes, marking the drawn row count as stale.
   */
  private var drawnCount = -1

  // The strength last drawn for each row that isn't at full strength.
  private val drawnStrength = HashMap<String, Float>()

  /**
   * Keyed by id rather than index, so a motion follows its row across reorders; entries are
   * dropped once at rest.
   */
  private val motions = HashMap<String, CarryRowMotion>()

  // Views of rows that left, kept on screen while they fade out.
  private val ghosts = ArrayList<CarryRowGhost>()
  /**
   * A fold whose exit value is above 0 scales and fades its row and drops it below the others.
   */
  private val folds = HashMap<String, CarryRowFold>()
  /**
   * Lift amounts per id, clamped to 0..1 when drawn.
   */
  private val liftLooks = HashMap<String, CarryMotionValue>()
  private val landing = HashSet<String>()
  /**
   * Extra rows kept laid out so long glides stay covered. planMotion caps it at 12, and it returns
   * to 0 once motions end.
   */
  private var spreadRows = 0
  private var endSpring = CarrySpringValue(0f)

  private var drag: CarryRowDrag? = null
  private var reduceMotion = false

  private val clock = CarryDayListClock(this)

  /**
   * While null, handles are drawn at opacity 0.6.
   */
  private var handleFade: CarryTimedValue? = null
  private val badgeMark = CarryMarkMotion()
  private val fillMark = CarryMarkMotion()
  private var pulsing = false
  private var breathing = false

  // Scroll shift and reveal to apply once the current mount transaction has landed.
  private var scrollPlan: ScrollPlan? = null

  /**
   * The Fabric UIManager currently subscribed to; only willMountItems and didMountItems are acted
   * on, bracketing each mount.
   */
  private var mounting: UIManager? = null
  private var inTransaction = false
  private val mountingListener = object : UIManagerListener {
    override fun willDispatchViewUpdates(uiManager: UIManager) = Unit
    override fun willMountItems(uiManager: UIManager) = transactionWillMount()
    override fun didMountItems(uiManager: UIManager) = transactionDidMount()
    override fun didDispatchMountItems(uiManager: UIManager) = Unit
    override fun didScheduleMountItems(uiManager: UIManager) = Unit
  }
  /**
   * Set only between transactionWillMount and transactionDidMount; planMotion reads it to size the
   * scroll shift.
   */
  private var scrollBefore: ScrollState? = null
  private var scrollView: ViewGroup? = null
  /**
   * The offset followScroll last laid out for, so repeated calls at the same offset skip layout.
   */
  private var seenScrollY = 0
  /**
   * Records only a view that holdScroll itself turned off, so releaseScroll re-enables nothing
   * else.
   */
  private var scrollHeld: ViewGroup? = null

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
        scrollBefore.offsetY,
        rowHeight,
        1f * density,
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
        newMotions[row.id] = CarryRowMotion.entering(now, reduceMotion, 12f * density)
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
    spreadRows = minOf(12, ceil(reach / rowHeight).toInt())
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
      scale *= 0.03f * lifted + 1f
      transition *= 1f - 0.1f * lifted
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
    val gap = 0.1f * density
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
    val opacity = handleFade?.value ?: 0.6f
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
      badgeShown = badgeMark.shown,
      fillShown = fillMark.shown,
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
}
