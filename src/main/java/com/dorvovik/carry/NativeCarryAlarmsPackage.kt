/*
 * Registers NativeCarryAlarmsModule with React Native under the name "NativeCarryAlarms".
 * getModule builds a module only for that name and returns null for any other. The info provider
 * describes the same module as a lazily created turbo module.
 */
package com.dorvovik.carry

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeCarryAlarmsPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // This name must equal both the map key and the first ReactModuleInfo argument below; a
        // mismatch leaves the module unfindable.
        return if (name == "NativeCarryAlarms") {
            NativeCarryAlarmsModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            mapOf(
                "NativeCarryAlarms" to ReactModuleInfo(
                    "NativeCarryAlarms",
                    NativeCarryAlarmsModule::class.java.name,
                    false, // canOverrideExistingModule
                    false, // needsEagerInit
                    false, // isCxxModule
                    true // isTurboModule
                )
            )
        }
    }
}
