/*
 * Registers NativeCarryHapticsModule under the name "NativeCarryHaptics" and builds it only for
 * that name. The info provider advertises it as a non-eager turbo module with no C++ part.
 */
package com.dorvovik.carry

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeCarryHapticsPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // This name must match both the map key and the first ReactModuleInfo argument below;
        // otherwise the module can't be found.
        return if (name == "NativeCarryHaptics") {
            NativeCarryHapticsModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            mapOf(
                "NativeCarryHaptics" to ReactModuleInfo(
                    "NativeCarryHaptics",
                    NativeCarryHapticsModule::class.java.name,
                    false, // canOverrideExistingModule
                    false, // needsEagerInit
                    false, // isCxxModule
                    true // isTurboModule
                )
            )
        }
    }
}
