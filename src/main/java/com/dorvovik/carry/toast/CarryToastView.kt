/*
 * The view CarryToastManager mounts: a frame over the screen holding one card below the top
 * inset. The setters only store props; applyPendingUpdateIfNeeded rebuilds the card once per batch
 * and turns a change of visible into a show or a dismiss. CardAnimator moves the card,
 * ToastGestureHandler turns touches into press and swipe dismiss, SummaryStory plays a card's
 * counts. A shown toast with autoDismiss leaves on its own after duration ms; each dismissal ends
 * with onToastDismiss once the card is parked.
 */
package com.dorvovik.carry.toast

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorvovik.carry.R
import com.dorvovik.carry.toast.anim.CardAnimator
import com.dorvovik.carry.toast.anim.SummaryStory
import com.dorvovik.carry.toast.anim.ToastExit
import com.dorvovik.carry.toast.gesture.ToastGestureHandler
import com.dorvovik.carry.toast.ui.ToastViewFactory
import com.dorvovik.carry.toast.util.Density
import com.dorvovik.carry.toast.util.ToastConstants
import com.dorvovik.carry.toast.util.ToastHaptics
import com.dorvovik.carry.toast.util.ToastPalette
import com.dorvovik.carry.toast.util.TopInset
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper

class CarryToastView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
  private val density = Density.from(resources)
  private val clock = Handler(Looper.getMainLooper())
  /**
   * The lambda reads reduceMotion each time it runs, so a later setReduceMotion still reaches this
   * story.
   */
  private val story = SummaryStory(clock, density) { reduceMotion }
  /**
   * The card is the frame's only child and the only part that is moved, shown or hidden; it stays
   * INVISIBLE until show, and the end of each dismissal hides it again.
   */
  private val card = FrameLayout(reactContext).apply {
    elevation = density.dp(6f)
    visibility = INVISIBLE
  }

  private var visible = false
  private var icon = ""
  private var iconUri = ""
  private var title = ""
  private var message = ""
  private var actionLabel = ""
  private var kind = "toast"
  private var duration = 0
  private var autoDismiss = false
  private var enableSwipeDismiss = false
  private var reduceMotion = false
  private var hapticsEnabled = false
  private var cardHeight = 0f
  private var heroDay = ""
  private var heroWeekday = ""
  private var heroMonth = ""
  private var carriedCount = 0
  private var newCount = 0
  /**
   * A null colour keeps the matching ToastPalette default in bind; a null accent is chosen there
   * from the icon instead.
   */
  private var accentColor: Int? = null
  private var surfaceColor: Int? = null
  private var inkColor: Int? = null
  private var mutedInkColor: Int? = null
  private var brandColor: Int? = null
  private var dangerColor: Int? = null

  /** A setter ran since the last batch was applied. */
  private var pending = false
  /** The visible prop as last applied: a show or dismiss follows only a change of it. */
  private var visibleApplied = false
  /** Shown and not yet asked to leave. */
  private var showing = false
  /**
   * Built anew in each show from that moment's top margin and screen width, so it tracks insets
   * and rotation between shows.
   */
  private var animator: CardAnimator? = null
  /**
   * These are replaced on every bind, so playStory always works on the views of the latest counts;
   * a row is null when its count is 0 or less.
   */
  private var summary: ToastViewFactory.CardViews? = null
  private var carriedRow: ToastViewFactory.DotRow? = null
  private var freshRow: ToastViewFactory.DotRow? = null

  /**
   * The timer leaves upward with zero velocity, the same exit a visible=false prop gives.
   */
  private val autoDismissTask = Runnable { dismiss(ToastExit.UP, 0f) }
  /**
   * Posted only after the exit animation ends; show removes it, so a dismiss event still waiting
   * from an earlier toast never arrives after the next onToastShow.
   */
  private val announceDismiss = Runnable { emit("onToastDismiss") }

  init {
    clipChildren = false
    // The card spans the width less a margin on each side and is pinned to the top; its top margin
    // is set in show.
    val margin = density.dpInt(ToastConstants.TOAST_MARGIN_DP)
    addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
      leftMargin = margin
      rightMargin = margin
    })
  }

  fun setVisible(value: Boolean) { visible = value; pending = true }
  fun setIcon(value: String) { icon = value; pending = true }
  fun setIconUri(value: String) { iconUri = value; pending = true }
  fun setToastTitle(value: String) { title = value; pending = true }
  fun setToastMessage(value: String) { message = value; pending = true }
  fun setActionLabel(value: String) { actionLabel = value; pending = true }
  fun setKind(value: String) { kind = value; pending = true }
  fun setDuration(value: Int) { duration = value; pending = true }
  fun setAutoDismiss(value: Boolean) { autoDismiss = value; pending = true }
  fun setEnableSwipeDismiss(value: Boolean) { enableSwipeDismiss = value; pending = true }
  fun setReduceMotion(value: Boolean) { reduceMotion = value; pending = true }
  fun setHapticsEnabled(value: Boolean) { hapticsEnabled = value; pending = true }
  fun setCardHeight(value: Float) { cardHeight = value; pending = true }
  fun setHeroDay(value: String) { heroDay = value; pending = true }
  fun setHeroWeekday(value: String) { heroWeekday = value; pending = true }
  fun setHeroMonth(value: String) { heroMonth = value; pending = true }
  fun setCarriedCount(value: Int) { carriedCount = value; pending = true }
  fun setNewCount(value: Int) { newCount = value; pending = true }
  fun setAccentColor(value: Int?) { accentColor = value; pending = true }
  fun setSurfaceColor(value: Int?) { surfaceColor = value; pending = true }
  fun setInkColor(value: Int?) { inkColor = value; pending = true }
  fun setMutedInkColor(value: Int?) { mutedInkColor = value; pending = true }
  fun setBrandColor(value: Int?) { brandColor = value; pending = true }
  fun setDangerColor(value: Int?) { dangerColor = value; pending = true }

  /** Rebuilds the card from this batch's props, then shows or dismisses it if visible changed. */
  fun applyPendingUpdateIfNeeded() {
    // A second call with no new setter in between does nothing.
    if (!pending) return
    pending = false
    // bind runs before the branch, so show and playStory work on the rebuilt card.
    bind()
    // Example: visible false to true shows; true to false dismisses; true to true on a card that
    // is up replays the counts. After a swipe or timer dismissal visibleApplied stays true, so
    // visible must go false before a new true shows again.
    when {
      visible && !visibleApplied -> show()
      !visible && visibleApplied -> dismiss(ToastExit.UP, 0f)
      // New counts on a card already up are played again.
      showing && isCard -> playStory()
    }
    visibleApplied = visible
  }

  private val isCard get() = kind == ToastConstants.KIND_CARD

  private fun bind() {
    // Each colour prop that is set replaces one field of a default ToastPalette; the rest keep
    // their defaults.
    val palette = ToastPalette().run {
      copy(
        surface = surfaceColor ?: surface, ink = inkColor ?: ink, mutedInk = mutedInkColor ?: mutedInk,
        brand = brandColor ?: brand, danger = dangerColor ?: danger,
      )
    }
    val factory = ToastViewFactory(context, density, palette)
    // Example: no accentColor and icon "warning" gives palette.danger; icon "info" gives
    // palette.brand.
    val accent = accentColor ?: if (icon in ALARMING) palette.danger else palette.brand
    val iconRes = ICONS[icon]
    // iconUri wins over icon; an icon name missing from ICONS with an empty iconUri gives no chip
    // at all.
    val setIcon: ((ImageView) -> Unit)? = when {
      iconUri.isNotEmpty() -> { v -> v.setImageURI(Uri.parse(iconUri)) }
      iconRes != null -> { v -> v.setImageResource(iconRes) }
      else -> null
    }
    // The running story is stopped before the views it animates are taken off the card.
    story.cancel()
    card.removeAllViews()
    card.background = GradientDrawable().apply {
      setColor(palette.surface)
      cornerRadius = density.dp(ToastConstants.TOAST_RADIUS_DP)
    }
    // The action pill takes the same accent as the chip; haptics are checked against
    // hapticsEnabled at the moment of the press.
    val row = factory.toastRow(accent, setIcon, title, message, actionLabel, accent) {
      ToastHaptics.light(this, hapticsEnabled)
      emit("onToastActionPress")
    }
    if (isCard) {
      carriedRow = factory.dotRow(carriedCount, palette.inkWash(0x59))
      freshRow = factory.dotRow(newCount, palette.ink)
      val block = factory.summary(heroDay, heroWeekday, heroMonth, carriedRow, freshRow)
      summary = block
      val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
      // On a card the toast row sits above the summary only when it has something to show: an icon
      // or any non-empty text.
      if (setIcon != null || "$title$message$actionLabel".isNotEmpty()) column.addView(row)
      column.addView(block.root)
      card.addView(column)
    } else {
      summary = null
      card.addView(row)
    }
    // A card gets a fixed height of at least CARD_HEIGHT_FLOOR_DP, so a cardHeight of 0 yields the
    // floor; a plain toast wraps its content.
    card.layoutParams.height = if (isCard) {
      density.dpInt(maxOf(cardHeight, ToastConstants.CARD_HEIGHT_FLOOR_DP))
    } else {
      ViewGroup.LayoutParams.WRAP_CONTENT
    }
    card.requestLayout()
  }

  private fun show() {
    showing = true
    clock.removeCallbacks(announceDismiss)
    val activity = reactContext.currentActivity
    // The top inset comes from the current activity's window; with no activity only the gap is
    // used.
    val topPx = (activity?.let { TopInset.resolve(it, it.window.decorView) } ?: 0) +
      density.dpInt(ToastConstants.TOAST_TOP_GAP_DP)
    (card.layoutParams as LayoutParams).topMargin = topPx
    val screenWidthPx = resources.displayMetrics.widthPixels.toFloat()
    val animator = CardAnimator(card, density, topPx.toFloat(), screenWidthPx,
      density.dp(ToastConstants.PARK_HEIGHT_DP)) { reduceMotion }
    this.animator = animator
    // A handler is installed on the card at each show; a swipe reaches dismiss with its own exit
    // and velocity, and haptics are read lazily.
    ToastGestureHandler(animator, density, screenWidthPx, enableSwipeDismiss, { hapticsEnabled },
      onDismissRequested = ::dismiss, onPress = { emit("onToastPress") }).install(card)
    card.visibility = VISIBLE
    animator.show()
    if (isCard) playStory()
    emit("onToastShow")
    // Example: autoDismiss with duration 3000 leaves after 3 s; a duration of 0 or less keeps the
    // toast until visible goes false or it is swiped.
    if (autoDismiss && duration > 0) clock.postDelayed(autoDismissTask, duration.toLong())
  }

  private fun dismiss(exit: ToastExit, velocityPxPerS: Float) {
    // The guard allows one dismissal per show, whichever of timer, swipe or prop asks first, so
    // onToastDismiss is sent once.
    if (!showing) return
    showing = false
    clock.removeCallbacks(autoDismissTask)
    animator?.dismiss(exit, velocityPxPerS) {
      card.visibility = INVISIBLE
      story.cancel()
      // Runs once the card is parked: the card is hidden, its story stopped, and the event sent
      // after a short buffer.
      clock.postDelayed(announceDismiss, ToastConstants.DISMISS_CALLBACK_BUFFER_MS)
    }
  }

  private fun playStory() {
    // A plain toast has no summary, so nothing plays.
    story.play(summary ?: return, carriedRow, carriedCount, freshRow, newCount)
  }

  private fun emit(name: String) {
    // The event carries this view's surface and id; with no dispatcher nothing is sent.
    UIManagerHelper.getEventDispatcher(reactContext)
      ?.dispatchEvent(CarryToastEvent(UIManagerHelper.getSurfaceId(this), id, name))
  }

  // React Native lays out only the view it mounted, so the card, rebuilt after mount, is measured
  // and placed here.
  override fun requestLayout() {
    super.requestLayout()
    // Posted, so the measure and layout run on a later turn of the main loop, not inside this
    // call.
    post { measureAndLayout() }
  }

  private fun measureAndLayout() {
    // The frame keeps the exact size React Native gave it, and its children are laid out within
    // that size.
    measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Timer, story and animation are stopped so none of them runs on a view that has left the
    // window.
    clock.removeCallbacks(autoDismissTask)
    story.cancel()
    animator?.cancel()
  }

  private companion object {
    /** Icons whose chip takes the danger colour when no accent is given. */
    val ALARMING = setOf("warning", "cancel")
    /**
     * Maps the icon prop to a bundled drawable; any other name gives no chip unless iconUri is
     * set.
     */
    val ICONS = mapOf(
      "arrow_downward" to R.drawable.carry_toast_ic_arrow_downward,
      "arrow_upward" to R.drawable.carry_toast_ic_arrow_upward,
      "cancel" to R.drawable.carry_toast_ic_cancel,
      "check_circle" to R.drawable.carry_toast_ic_check_circle,
      "favorite" to R.drawable.carry_toast_ic_favorite,
      "info" to R.drawable.carry_toast_ic_info,
      "mail" to R.drawable.carry_toast_ic_mail,
      "notifications" to R.drawable.carry_toast_ic_notifications,
      "touch_app" to R.drawable.carry_toast_ic_touch_app,
      "warning" to R.drawable.carry_toast_ic_warning,
      "wifi" to R.drawable.carry_toast_ic_wifi,
    )
  }
}
