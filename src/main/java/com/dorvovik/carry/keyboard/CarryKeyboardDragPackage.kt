/*
 * Registers CarryKeyboardDragManager, so React Native can mount "CarryKeyboardDrag". The package
 * has no native modules.
 */
package com.dorvovik.carry.keyboard

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CarryKeyboardDragPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(CarryKeyboardDragManager())
}
