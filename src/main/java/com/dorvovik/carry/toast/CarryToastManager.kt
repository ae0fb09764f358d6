/*
 * Registers the CarryToast native component with React Native and maps each JavaScript prop onto a
 * setter of CarryToastView. Prop updates reach the view through the delegate, which calls the
 * interface setters below. Once a whole batch has been applied, onAfterUpdateTransaction gives the
 * view a single call to act on it. Nullable strings are turned into non-null values here, and the
 * four toast event names are exported as bubbling events.
 */
package com.dorvovik.carry.toast

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryToastManagerDelegate
import com.facebook.react.viewmanagers.CarryToastManagerInterface

@ReactModule(name = CarryToastManager.NAME)
class CarryToastManager :
  SimpleViewManager<CarryToastView>(),
  CarryToastManagerInterface<CarryToastView> {
  /**
   * Built once per manager and shared by all its views; it dispatches incoming props by name to
   * the overriding setters of this class.
   */
  private val mDelegate: ViewManagerDelegate<CarryToastView> = CarryToastManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<CarryToastView>? = mDelegate

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): CarryToastView = CarryToastView(context)

  /**
   * Called once after all props of a transaction have been set, so any work the view defers until
   * then runs once per batch rather than once per prop. The base handling runs first.
   */
  override fun onAfterUpdateTransaction(view: CarryToastView) {
    super.onAfterUpdateTransaction(view)
    view.applyPendingUpdateIfNeeded()
  }

  @ReactProp(name = "visible")
  override fun setVisible(view: CarryToastView, value: Boolean) = view.setVisible(value)

  /**
   * A null string prop, such as a cleared icon, is passed on as an empty string; the other text
   * props below follow the same rule.
   */
  @ReactProp(name = "icon")
  override fun setIcon(view: CarryToastView, value: String?) = view.setIcon(value ?: "")

  @ReactProp(name = "iconUri")
  override fun setIconUri(view: CarryToastView, value: String?) = view.setIconUri(value ?: "")

  @ReactProp(name = "title")
  override fun setTitle(view: CarryToastView, value: String?) = view.setToastTitle(value ?: "")

  @ReactProp(name = "message")
  override fun setMessage(view: CarryToastView, value: String?) = view.setToastMessage(value ?: "")

  @ReactProp(name = "duration")
  override fun setDuration(view: CarryToastView, value: Int) = view.setDuration(value)

  @ReactProp(name = "autoDismiss")
  override fun setAutoDismiss(view: CarryToastView, value: Boolean) = view.setAutoDismiss(value)

  @ReactProp(name = "enableSwipeDismiss")
  override fun setEnableSwipeDismiss(view: CarryToastView, value: Boolean) = view.setEnableSwipeDismiss(value)

  /**
   * Color props keep null, so an unset or removed color reaches the view as null rather than as a
   * default integer; the other Color props do the same.
   */
  @ReactProp(name = "accentColor", customType = "Color")
  override fun setAccentColor(view: CarryToastView, value: Int?) = view.setAccentColor(value)

  @ReactProp(name = "surfaceColor", customType = "Color")
  override fun setSurfaceColor(view: CarryToastView, value: Int?) = view.setSurfaceColor(value)

  @ReactProp(name = "inkColor", customType = "Color")
  override fun setInkColor(view: CarryToastView, value: Int?) = view.setInkColor(value)

  @ReactProp(name = "mutedInkColor", customType = "Color")
  override fun setMutedInkColor(view: CarryToastView, value: Int?) = view.setMutedInkColor(value)

  @ReactProp(name = "brandColor", customType = "Color")
  override fun setBrandColor(view: CarryToastView, value: Int?) = view.setBrandColor(value)

  @ReactProp(name = "dangerColor", customType = "Color")
  override fun setDangerColor(view: CarryToastView, value: Int?) = view.setDangerColor(value)

  @ReactProp(name = "actionLabel")
  override fun setActionLabel(view: CarryToastView, value: String?) = view.setActionLabel(value ?: "")

  @ReactProp(name = "reduceMotion")
  override fun setReduceMotion(view: CarryToastView, value: Boolean) = view.setReduceMotion(value)

  @ReactProp(name = "hapticsEnabled")
  override fun setHapticsEnabled(view: CarryToastView, value: Boolean) = view.setHapticsEnabled(value)

  /**
   * Unlike the other strings, a null kind falls back to "toast" instead of an empty string.
   */
  @ReactProp(name = "kind")
  override fun setKind(view: CarryToastView, value: String?) = view.setKind(value ?: "toast")

  @ReactProp(name = "cardHeight")
  override fun setCardHeight(view: CarryToastView, value: Float) = view.setCardHeight(value)

  @ReactProp(name = "heroDay")
  override fun setHeroDay(view: CarryToastView, value: String?) = view.setHeroDay(value ?: "")

  @ReactProp(name = "heroWeekday")
  override fun setHeroWeekday(view: CarryToastView, value: String?) = view.setHeroWeekday(value ?: "")

  @ReactProp(name = "heroMonth")
  override fun setHeroMonth(view: CarryToastView, value: String?) = view.setHeroMonth(value ?: "")

  @ReactProp(name = "carriedCount")
  override fun setCarriedCount(view: CarryToastView, value: Int) = view.setCarriedCount(value)

  @ReactProp(name = "newCount")
  override fun setNewCount(view: CarryToastView, value: Int) = view.setNewCount(value)

  /**
   * Builds one entry per name in EVENTS, for example "onToastPress" to {phasedRegistrationNames:
   * {bubbled: "onToastPress"}}, so the JavaScript prop of that name receives the event in the
   * bubbling phase. A CarryToastEvent is only delivered if its name matches one of these keys.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> =
    EVENTS
      .associateWith { eventName ->
        mapOf("phasedRegistrationNames" to mapOf("bubbled" to eventName))
      }.toMutableMap()

  companion object {
    // Returned by getName and used in the ReactModule annotation, so both always agree on the
    // component name.
    const val NAME = "CarryToast"
    // associateWith turns these into map keys, so a duplicate name would collapse into a single
    // entry.
    private val EVENTS = listOf(
      "onToastDismiss",
      "onToastShow",
      "onToastPress",
      "onToastActionPress",
    )
  }
}
