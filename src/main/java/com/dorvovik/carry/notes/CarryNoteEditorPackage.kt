/*
 * Registers the note editor's view manager, so React Native can mount "CarryNoteEditor". The
 * package has no native modules.
 */
package com.dorvovik.carry.notes

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/** Provides [CarryNoteEditorManager] and no modules. */
class CarryNoteEditorPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider { emptyMap() }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CarryNoteEditorManager())
}
