/*
 * Bridges the CarryDayListContent component to its native view: the delegate dispatches each
 * incoming prop and command to an override here, which forwards it to CarryDayListContentView.
 * Plain props are handed to view setters, and the view applies them together in commit once the
 * whole update transaction is done. Color props instead go through wear into the view's palette,
 * which decides whether the look must be refreshed. Commands call the view at once, and the direct
 * event types come from CarryDayListEvent.REGISTRATIONS.
 */
package com.dorvovik.carry.daylist

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryDayListContentManagerDelegate
import com.facebook.react.viewmanagers.CarryDayListContentManagerInterface

/**
 * The module name is NAME, the same value getName returns, so both report one component name.
 */
@ReactModule(name = CarryDayListContentManager.NAME)
class CarryDayListContentManager :
    SimpleViewManager<CarryDayListContentView>(),
    CarryDayListContentManagerInterface<CarryDayListContentView> {
    override fun getName(): String = NAME

    /**
     * The delegate maps prop names and command names onto the setter and command overrides below,
     * and getDelegate hands it to React Native.
     */
    private val delegate = CarryDayListContentManagerDelegate<CarryDayListContentView, CarryDayListContentManager>(this)
    override fun getDelegate() = delegate

    /**
     * Each mounted component gets a fresh view bound to its themed context.
     */
    override fun createViewInstance(context: ThemedReactContext) = CarryDayListContentView(context)

    // Props land one by one; the view commits them once per transaction.
    override fun onAfterUpdateTransaction(view: CarryDayListContentView) {
        // commit runs only after every setter in the transaction has run, so a setter must not
        // assume its sibling props are already applied.
        super.onAfterUpdateTransaction(view)
        view.commit()
    }

    /**
     * Registers the direct event types from CarryDayListEvent.REGISTRATIONS so that JS handlers
     * can be bound to the events the view sends.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = CarryDayListEvent.REGISTRATIONS

    @ReactProp(name = "model")
    override fun setModel(view: CarryDayListContentView, value: String?) = view.setModel(value)

    @ReactProp(name = "fontScale")
    override fun setFontScale(view: CarryDayListContentView, value: Float) { view.fontScale = value }

    @ReactProp(name = "dragEnabled")
    override fun setDragEnabled(view: CarryDayListContentView, value: Boolean) { view.dragEnabled = value }

    @ReactProp(name = "trailingBadge")
    override fun setTrailingBadge(view: CarryDayListContentView, value: Boolean) { view.trailingBadge = value }

    @ReactProp(name = "trailingFill")
    override fun setTrailingFill(view: CarryDayListContentView, value: Boolean) { view.trailingFill = value }

    /**
     * A null editingId is turned into the empty string, so the view always receives a non-null id.
     */
    @ReactProp(name = "editingId")
    override fun setEditingId(view: CarryDayListContentView, value: String?) { view.editingId = value ?: "" }

    /**
     * Only the exact string checkbox enables checkbox-only completion; any other value, including
     * null or Checkbox, passes false.
     */
    @ReactProp(name = "tapCompletes")
    override fun setTapCompletes(view: CarryDayListContentView, value: String?) {
        view.tapCompletesOnCheckbox = value == "checkbox"
    }

    @ReactProp(name = "active")
    override fun setActive(view: CarryDayListContentView, value: Boolean) { view.active = value }

    @ReactProp(name = "reduceMotion")
    override fun setReduceMotion(view: CarryDayListContentView, value: Boolean) { view.reduceMotion = value }

    /**
     * Insets arrive from JS as Double and are narrowed to Float for the view, so 44.0 becomes 44f.
     */
    @ReactProp(name = "topInset")
    override fun setTopInset(view: CarryDayListContentView, value: Double) { view.topInset = value.toFloat() }

    @ReactProp(name = "bottomInset")
    override fun setBottomInset(view: CarryDayListContentView, value: Double) { view.bottomInset = value.toFloat() }

    @ReactProp(name = "hapticsEnabled")
    override fun setHapticsEnabled(view: CarryDayListContentView, value: Boolean) { view.hapticsEnabled = value }

    // Hands the color to the palette; the view restyles only when the palette reports a change.
    private fun wear(
        view: CarryDayListContentView,
        prop: String,
        color: Int?,
    ) {
        // The prop string is the palette key, so it must match the prop name used in the setter
        // that calls wear; a null color reaches the palette unchanged.
        if (view.palette.wear(prop, color)) view.lookDidChange()
    }

    /**
     * Every color prop follows this pattern: customType Color converts the JS value to an ARGB
     * Int, or to null when it is unset, before it reaches wear.
     */
    @ReactProp(name = "inkColor", customType = "Color")
    override fun setInkColor(view: CarryDayListContentView, value: Int?) = wear(view, "inkColor", value)

    @ReactProp(name = "doneInkColor", customType = "Color")
    override fun setDoneInkColor(view: CarryDayListContentView, value: Int?) = wear(view, "doneInkColor", value)

    @ReactProp(name = "secondaryInkColor", customType = "Color")
    override fun setSecondaryInkColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "secondaryInkColor", value)

    @ReactProp(name = "hintInkColor", customType = "Color")
    override fun setHintInkColor(view: CarryDayListContentView, value: Int?) = wear(view, "hintInkColor", value)

    @ReactProp(name = "muteInkColor", customType = "Color")
    override fun setMuteInkColor(view: CarryDayListContentView, value: Int?) = wear(view, "muteInkColor", value)

    @ReactProp(name = "linkInkColor", customType = "Color")
    override fun setLinkInkColor(view: CarryDayListContentView, value: Int?) = wear(view, "linkInkColor", value)

    @ReactProp(name = "ringColor", customType = "Color")
    override fun setRingColor(view: CarryDayListContentView, value: Int?) = wear(view, "ringColor", value)

    @ReactProp(name = "lineColor", customType = "Color")
    override fun setLineColor(view: CarryDayListContentView, value: Int?) = wear(view, "lineColor", value)

    @ReactProp(name = "ruleColor", customType = "Color")
    override fun setRuleColor(view: CarryDayListContentView, value: Int?) = wear(view, "ruleColor", value)

    @ReactProp(name = "overdueFillColor", customType = "Color")
    override fun setOverdueFillColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "overdueFillColor", value)

    @ReactProp(name = "overdueInkColor", customType = "Color")
    override fun setOverdueInkColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "overdueInkColor", value)

    @ReactProp(name = "pageColor", customType = "Color")
    override fun setPageColor(view: CarryDayListContentView, value: Int?) = wear(view, "pageColor", value)

    @ReactProp(name = "placeholderColor", customType = "Color")
    override fun setPlaceholderColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "placeholderColor", value)

    @ReactProp(name = "avatarFillColor", customType = "Color")
    override fun setAvatarFillColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "avatarFillColor", value)

    @ReactProp(name = "onMediaColor", customType = "Color")
    override fun setOnMediaColor(view: CarryDayListContentView, value: Int?) = wear(view, "onMediaColor", value)

    @ReactProp(name = "chipBadgeColor", customType = "Color")
    override fun setChipBadgeColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "chipBadgeColor", value)

    @ReactProp(name = "uploadScrimColor", customType = "Color")
    override fun setUploadScrimColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "uploadScrimColor", value)

    @ReactProp(name = "failedScrimColor", customType = "Color")
    override fun setFailedScrimColor(view: CarryDayListContentView, value: Int?) =
        wear(view, "failedScrimColor", value)

    @ReactProp(name = "pressTintColor", customType = "Color")
    override fun setPressTintColor(view: CarryDayListContentView, value: Int?) = wear(view, "pressTintColor", value)

    @ReactProp(name = "sweepColor", customType = "Color")
    override fun setSweepColor(view: CarryDayListContentView, value: Int?) = wear(view, "sweepColor", value)

    @ReactProp(name = "flashColor", customType = "Color")
    override fun setFlashColor(view: CarryDayListContentView, value: Int?) = wear(view, "flashColor", value)

    /**
     * Commands call the view directly, outside onAfterUpdateTransaction, so no commit follows
     * them.
     */
    override fun cancelTouches(view: CarryDayListContentView) = view.cancelTouches()

    /**
     * The row id and the pulse count are passed to the view unchanged.
     */
    override fun flashRow(view: CarryDayListContentView, rowId: String, pulses: Int) =
        view.flashRow(rowId, pulses)

    companion object {
        // The component name that both the annotation and getName use.
        const val NAME = "CarryDayListContent"
    }
}
