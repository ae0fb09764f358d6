/*
 * Registers the drag view with React Native. The generated delegate routes the fallMs and
 * reduceMotion props and the begin, moveTo and release commands to the overrides here, and each of
 * them forwards straight to the view.
 */
package com.dorvovik.carry.keyboard

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryKeyboardDragManagerDelegate
import com.facebook.react.viewmanagers.CarryKeyboardDragManagerInterface

/** View manager for [CarryKeyboardDragView]. */
@ReactModule(name = CarryKeyboardDragManager.NAME)
class CarryKeyboardDragManager :
    SimpleViewManager<CarryKeyboardDragView>(),
    CarryKeyboardDragManagerInterface<CarryKeyboardDragView> {

    /**
     * Built around this manager, so that props and commands from JS land on the overrides below.
     */
    private val delegate: ViewManagerDelegate<CarryKeyboardDragView> = CarryKeyboardDragManagerDelegate(this)

    override fun getDelegate() = delegate

    override fun getName() = NAME

    /**
     * Each JS element gets its own view, and with it its own drag state.
     */
    override fun createViewInstance(context: ThemedReactContext) = CarryKeyboardDragView(context)

    @ReactProp(name = "fallMs")
    override fun setFallMs(view: CarryKeyboardDragView, value: Int) = view.setFallMs(value)

    @ReactProp(name = "reduceMotion")
    override fun setReduceMotion(view: CarryKeyboardDragView, value: Boolean) = view.setReduceMotion(value)

    override fun begin(view: CarryKeyboardDragView) = view.begin()

    override fun moveTo(view: CarryKeyboardDragView, pulled: Double) = view.moveTo(pulled)

    override fun release(view: CarryKeyboardDragView, commit: Boolean, velocity: Double) =
        view.release(commit, velocity)

    companion object {
        // Returned by getName and used in @ReactModule, so the manager is known under this single
        // name.
        const val NAME = "CarryKeyboardDrag"
    }
}
