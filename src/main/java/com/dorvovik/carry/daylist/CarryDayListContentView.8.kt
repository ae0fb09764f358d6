/*
 * Lays out a day's rows as views and handles holds on them: an edit hold reports a long press, and
 * a drag hold lifts a row that follows the finger, reorders the drawn rows as it crosses slots and
 * springs into place on release. dragBegan captures a CarryRowDrag snapshot, dragMoved feeds
 * followDrag, and dragEnded or standDown clear the drag, release scroll and call settleAfterDrag.
 * rows, indexById and live must stay in step, and reorderDrawn rebuilds all three together. Each
 * event goes both to the overheard hook as text and to the React event dispatcher.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class CarryDayListContentView(context: Context) :
  ViewGroup(context),
  ViewTreeObserver.OnScrollChangedListener,
  View.OnLayoutChangeListener,
  CarryDayRowTouch.Host {

  private val density = resources.displayMetrics.density
  /**
   * Row height in pixels, 60 dp times density, so 120 px at density 2; slot math and spread counts
   * divide by it.
   */
  private val rowHeight = 60f * density
  /**
   * Row id to its index in rows; rebuilt through reindex when the order changes, and a missing id
   * in dragEnded means the lifted row left the model.
   */
  private val indexById = HashMap<String, Int>()
  /** The rows on screen by their current slot. A reorder moves a view between slots rather than making a new one. */
  private val live = HashMap<Int, CarryDayRowView>()
  /**
   * Starts at -1 and is set back to -1 whenever the order or layout of the drawn rows changes.
   */
  private var drawnCount = -1
  /**
   * Lifting is refused while this is non-empty.
   */
  private var editingId: String = ""

  /** False while the page is not the one on screen. */
  private var active = true

  /** Hears each event the list sends, as one line of text. */
  private var overheard: ((String) -> Unit)? = null

  /** Inset kept clear at the top of the band while a row is lifted, in dp. */
  private var topInset: Float = 0f

  /** The bottom counterpart to [topInset]. */
  private var bottomInset: Float = 0f
  private var reduceMotion = false
  private var hapticsEnabled = false

  /** A row in the air, or null. At most one is lifted at a time. */
  private var drag: CarryRowDrag? = null

  /** The scroll state captured before a model update, or null when none is in flight. */
  private var scrollBefore: ScrollState? = null

  private var display = CarryDayRowView.Display()
  private var rows: List<CarryDayRowModel> = emptyList()
  private var ruleId: String? = null

  /** Slide motions of rows, by row id. */
  private val motions: HashMap<String, CarryRowMotion>
  /**
   * Lifting is refused while any fold exists, and a row whose fold is retained ignores edit holds.
   */
  private val folds: HashMap<String, CarryRowFold>
  /**
   * Lifting is refused while any entry remains.
   */
  private var held: HashMap<String, Long>
  /**
   * Lifting is likewise refused while any entry remains.
   */
  private val pending: HashMap<String, PendingTick>

  /** Lift animation levels, kept apart from [motions] so a lifting row can also slide. */
  private val liftLooks: HashMap<String, CarryMotionValue>
  /**
   * Last reorder sequence handed out; it is pre-incremented, so the first reported reorder carries
   * 1.
   */
  private var lastSeq = 0
  /**
   * Sequence of the latest reported reorder, null until one happens.
   */
  private var orderSeq: Int? = null

  /** How many rows around the motion are redrawn while rows slide. */
  private var spreadRows = 0

  /** Rows settling onto their slot after a drop. */
  private val landing: HashSet<String>
  /**
   * A model held back during a drag; settleAfterDrag applies it through adopt.
   */
  private var deferred: CarryDayListModel? = null
  /**
   * While true, settleAfterDrag leaves capturing and finishing scroll to the transaction in
   * progress.
   */
  private var inTransaction = false
  private val clock: CarryDayListClock
  private val accessibility: RowsAccessibility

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
      startedAt = at,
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
        spreadRows = max(spreadRows, min(12, ceil(abs(beginOffset) / rowHeight).toInt()))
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
    val level = CarryMotionValue.timed(CarryTimedValue.from(carried, target, 150f, now))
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
      val distance = (targetTops[row.id] ?: rowTop(i)) - rowTop(i)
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
    spreadRows = max(spreadRows, min(12, ceil(maxDistance / rowHeight).toInt()))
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
      rowTop = active.top,
      rowHeight = rowHeight,
      anchorIndex = active.anchor,
      lifted = active.pinned,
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

  /**
   * Result of a hit test: the row's index, id and kind, whether it is being edited, and the region
   * touched.
   */
  private class Hit(val index: Int, val id: String, val kind: CarryDayRowModel.Kind, val editing: Boolean, val region: CarryDayRowView.Region)
}
