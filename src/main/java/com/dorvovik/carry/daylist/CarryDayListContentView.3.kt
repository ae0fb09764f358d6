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
package com.dorvovik.carry.daylist

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper

class CarryDayListContentView(context: Context) :
  ViewGroup(context), ViewTreeObserver.OnScrollChangedListener,
  View.OnLayoutChangeListener, CarryDayRowTouch.Host {

  private var breathing = false
  /**
   * A model set aside earlier; adopt only consumes it once no drag is active.
   */
  private var deferred: CarryDayListModel? = null
  private var drag: CarryRowDrag? = null
  private var dragEnabled = false
  private var flash: CarryRowFlash? = null
  private var flashStrength = 0.0F
  private var handleFade: CarryTimedValue? = null
  private var hasApplied = false
  private var inTransaction = false
  /**
   * While non-null, applied rows keep the order the finger produced instead of the model's order;
   * cleared once a model acknowledges this sequence or a change does not play.
   */
  private var orderSeq: Int? = null
  private var overflowTouch = false
  private var overheard: ((String) -> Unit)? = null
  private var pressed: Hit? = null
  private var pulsing = false
  private var reduceMotion = false
  private var ruleId: String? = null
  private var scrollBefore: ScrollState? = null
  private var scrollObserver: ViewTreeObserver? = null
  private var scrollPlan: ScrollPlan? = null
  private var scrollView: ViewGroup? = null
  private var seenScrollY = 0
  private var trailingBadge = false
  private var trailingFill = false
  private var version = 0
  private var fontScale = 1.0F
  /**
   * An empty string means no row is being edited.
   */
  private var editingId = ""
  private var active = true
  private var lookChanged = true
  private val density = resources.displayMetrics.density
  private var display = CarryDayRowView.Display()
  private var rows: List<CarryDayRowModel> = emptyList()
  private val indexById = HashMap<String, Int>()
  private var modelIds = emptyList<String>()

  /** Row views on screen, keyed by the row index they draw. */
  private val live = HashMap<Int, CarryDayRowView>()

  /** Detached row views kept for reuse. */
  private val free = ArrayList<CarryDayRowView>()
  private var drawnCount = -1
  private var drawnEditingId = ""
  private val reportRange = Runnable { sendRange() }
  private lateinit var touch: CarryDayRowTouch
  private lateinit var tint: CarryTimedValue
  /**
   * Completion ticks not yet acknowledged by the host, keyed by row id; while present, their
   * completed flag overrides the model row's.
   */
  private val pending = HashMap<String, PendingTick>()
  private val runs = HashMap<String, TickRun>()
  private val fades = HashMap<String, CarryTimedValue>()
  private val drawnStrength = HashMap<String, Float>()
  private lateinit var clock: CarryDayListClock
  private val motions = HashMap<String, CarryRowMotion>()
  private val folds = HashMap<String, CarryRowFold>()
  private var held = HashMap<String, Long>()
  /**
   * Time of each row's last completion change, pruned to current row ids.
   */
  private val tickedAt = HashMap<String, Long>()
  private var shifts = FloatArray(0)
  private var toggleTurn = CarryMotionValue.rest(0.0F)
  private val badgeMark = CarryMarkMotion()
  private val fillMark = CarryMarkMotion()
  private lateinit var accessibility: RowsAccessibility

  /**
   * Snapshot of the pressed row; the press is dropped when that id vanishes, moves to another
   * index or becomes the edited row.
   */
  private class Hit(
    val index: Int, val id: String, val kind: CarryDayRowModel.Kind,
    val editing: Boolean, val region: CarryDayRowView.Region,
  )

  internal class PendingTick(val completed: Boolean, val seq: Int)

  /**
   * reveal is only set when the change plays as an animation; shift comes from planMotion.
   */
  private class ScrollPlan(val shift: Int, val reveal: Float?)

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
      handleFade = CarryTimedValue.from(1.0F, 0.6F, 800.0F, now, CarryMotion::easeOut)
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
            motions[rows[entering].id] = CarryRowMotion.entering(now, reduceMotion, density * 12.0F)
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
            fadeRow(rowId, if (rowId == editingId) 0.4F else 1.0F, 150.0F, now)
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
}
