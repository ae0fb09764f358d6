/*
 * Bridges the CarryDayRow component, one day row on its own, to CarryDayRowHostView: the delegate
 * dispatches each incoming prop to an override here. The row JSON and the display flags are stored
 * on the view, colors go through wear into its palette, and the view applies them together in
 * commit once the whole update transaction is done.
 */
package com.dorvovik.carry.daylist

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryDayRowManagerDelegate
import com.facebook.react.viewmanagers.CarryDayRowManagerInterface

/**
 * Registered under NAME for both the module annotation and getName; it implements the generated
 * CarryDayRowManagerInterface, so each prop setter below is an override that the delegate can
 * call.
 */
@ReactModule(name = CarryDayRowManager.NAME)
class CarryDayRowManager :
    SimpleViewManager<CarryDayRowHostView>(),
    CarryDayRowManagerInterface<CarryDayRowHostView> {
    override fun getName(): String = NAME

    /**
     * Created once, with this manager as its target, and returned by getDelegate on every call, so
     * every prop update goes through the same delegate back into the overrides below.
     */
    private val delegate = CarryDayRowManagerDelegate<CarryDayRowHostView, CarryDayRowManager>(this)
    override fun getDelegate() = delegate

    /**
     * Each mounted row gets its own host view, and every prop value is kept on that view; the
     * manager is shared and holds only the delegate.
     */
    override fun createViewInstance(context: ThemedReactContext) = CarryDayRowHostView(context)

    /**
     * The base class's handling runs before commit, so commit finds every prop of this transaction
     * already set on the view.
     */
    override fun onAfterUpdateTransaction(view: CarryDayRowHostView) {
        super.onAfterUpdateTransaction(view)
        view.commit()
    }

    /**
     * The row arrives as a JSON string, or null, and is passed on unchanged; unlike the display
     * flags and colors, this setter never calls lookDidChange itself.
     */
    @ReactProp(name = "row")
    override fun setRow(view: CarryDayRowHostView, value: String?) = view.setRowJson(value)

    /**
     * Each flag goes through look, which calls lookDidChange after every assignment, even when the
     * new value equals the old one.
     */
    @ReactProp(name = "editing")
    override fun setEditing(view: CarryDayRowHostView, value: Boolean) = look(view) { editing = value }

    @ReactProp(name = "fontScale")
    override fun setFontScale(view: CarryDayRowHostView, value: Float) = look(view) { fontScale = value }

    @ReactProp(name = "dragEnabled")
    override fun setDragEnabled(view: CarryDayRowHostView, value: Boolean) = look(view) { dragEnabled = value }

    @ReactProp(name = "trailingBadge")
    override fun setTrailingBadge(view: CarryDayRowHostView, value: Boolean) = look(view) { trailingBadge = value }

    @ReactProp(name = "trailingFill")
    override fun setTrailingFill(view: CarryDayRowHostView, value: Boolean) = look(view) { trailingFill = value }

    // A display flag is assigned, then the view is told its look changed, as its commit asks.
    private inline fun look(view: CarryDayRowHostView, set: CarryDayRowHostView.() -> Unit) {
        // The assignment runs first, so the view already holds the new value when lookDidChange is
        // called.
        view.set()
        view.lookDidChange()
    }

    /**
     * Unlike look, this marks the look changed only when palette.wear returns true, so a color the
     * palette reports as no change causes no lookDidChange.
     */
    private fun wear(view: CarryDayRowHostView, prop: String, color: Int?) {
        if (view.palette.wear(prop, color)) view.lookDidChange()
    }

    /**
     * Color props arrive as packed ARGB ints or null, and null is passed to the palette
     * unfiltered; the string given to wear repeats the prop's own name, so a new color prop needs
     * a setter whose string matches its annotation.
     */
    @ReactProp(name = "flashColor", customType = "Color")
    override fun setFlashColor(view: CarryDayRowHostView, value: Int?) = wear(view, "flashColor", value)

    @ReactProp(name = "inkColor", customType = "Color")
    override fun setInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "inkColor", value)

    @ReactProp(name = "muteInkColor", customType = "Color")
    override fun setMuteInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "muteInkColor", value)

    @ReactProp(name = "secondaryInkColor", customType = "Color")
    override fun setSecondaryInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "secondaryInkColor", value)

    @ReactProp(name = "hintInkColor", customType = "Color")
    override fun setHintInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "hintInkColor", value)

    @ReactProp(name = "doneInkColor", customType = "Color")
    override fun setDoneInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "doneInkColor", value)

    @ReactProp(name = "linkInkColor", customType = "Color")
    override fun setLinkInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "linkInkColor", value)

    @ReactProp(name = "placeholderColor", customType = "Color")
    override fun setPlaceholderColor(view: CarryDayRowHostView, value: Int?) = wear(view, "placeholderColor", value)

    @ReactProp(name = "lineColor", customType = "Color")
    override fun setLineColor(view: CarryDayRowHostView, value: Int?) = wear(view, "lineColor", value)

    @ReactProp(name = "ruleColor", customType = "Color")
    override fun setRuleColor(view: CarryDayRowHostView, value: Int?) = wear(view, "ruleColor", value)

    @ReactProp(name = "pressTintColor", customType = "Color")
    override fun setPressTintColor(view: CarryDayRowHostView, value: Int?) = wear(view, "pressTintColor", value)

    @ReactProp(name = "chipBadgeColor", customType = "Color")
    override fun setChipBadgeColor(view: CarryDayRowHostView, value: Int?) = wear(view, "chipBadgeColor", value)

    @ReactProp(name = "avatarFillColor", customType = "Color")
    override fun setAvatarFillColor(view: CarryDayRowHostView, value: Int?) = wear(view, "avatarFillColor", value)

    @ReactProp(name = "ringColor", customType = "Color")
    override fun setRingColor(view: CarryDayRowHostView, value: Int?) = wear(view, "ringColor", value)

    @ReactProp(name = "sweepColor", customType = "Color")
    override fun setSweepColor(view: CarryDayRowHostView, value: Int?) = wear(view, "sweepColor", value)

    @ReactProp(name = "uploadScrimColor", customType = "Color")
    override fun setUploadScrimColor(view: CarryDayRowHostView, value: Int?) = wear(view, "uploadScrimColor", value)

    @ReactProp(name = "onMediaColor", customType = "Color")
    override fun setOnMediaColor(view: CarryDayRowHostView, value: Int?) = wear(view, "onMediaColor", value)

    @ReactProp(name = "failedScrimColor", customType = "Color")
    override fun setFailedScrimColor(view: CarryDayRowHostView, value: Int?) = wear(view, "failedScrimColor", value)

    @ReactProp(name = "overdueInkColor", customType = "Color")
    override fun setOverdueInkColor(view: CarryDayRowHostView, value: Int?) = wear(view, "overdueInkColor", value)

    @ReactProp(name = "overdueFillColor", customType = "Color")
    override fun setOverdueFillColor(view: CarryDayRowHostView, value: Int?) = wear(view, "overdueFillColor", value)

    @ReactProp(name = "pageColor", customType = "Color")
    override fun setPageColor(view: CarryDayRowHostView, value: Int?) = wear(view, "pageColor", value)

    companion object {
        const val NAME = "CarryDayRow"
    }
}
