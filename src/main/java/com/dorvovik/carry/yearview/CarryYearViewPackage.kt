/*
 * Registers CarryYearViewManager, so React Native can mount "NativeYearView". The package has no
 * native modules.
 */
package com.dorvovik.carry.yearview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CarryYearViewPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CarryYearViewManager())
}
