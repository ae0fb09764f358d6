/*
 * Registers CarryVideoViewManager, so React Native can mount "CarryVideoView". The package has no
 * native modules.
 */
package com.dorvovik.carry.video

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CarryVideoPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CarryVideoViewManager())
}
