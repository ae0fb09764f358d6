/*
 * Registers NativeUtilsModule under the name NativeCarryUtils. getModule creates it only for that
 * exact name and returns null for others. The info map flags it as a non-eager TurboModule. The
 * name string appears in both getModule and the info map, so changing one means changing the
 * other.
 */
package com.dorvovik.carry

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Registers the Carry-owned utils TurboModule. Mirrors NativeTelemetryPackage.
 */
class NativeUtilsPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "NativeCarryUtils") NativeUtilsModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      "NativeCarryUtils" to ReactModuleInfo(
        "NativeCarryUtils",
        NativeUtilsModule::class.java.name,
        false, // canOverrideExistingModule
        false, // needsEagerInit
        false, // isCxxModule
        true,  // isTurboModule
      )
    )
  }
}
