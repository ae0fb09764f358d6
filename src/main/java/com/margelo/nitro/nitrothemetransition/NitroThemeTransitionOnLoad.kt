/*
 * Loads the NitroThemeTransition native library through System.loadLibrary, using didLoad so that
 * repeat calls do nothing. A failure is logged and rethrown, and didLoad stays false so that a
 * later call tries again.
 */
package com.margelo.nitro.nitrothemetransition

import android.util.Log

/**
 * A helper entry-point to load the NitroThemeTransition C++ library at startup.
 */
class NitroThemeTransitionOnLoad {
  companion object {
    private const val TAG = "NitroThemeTransitionOnLoad"
    private var didLoad = false

    /**
     * Call this function to explicitly load the NitroThemeTransition C++ library.
     */
    @JvmStatic
    fun initializeNative() {
      if (didLoad) {
        // Already loaded
        return
      }
      try {
        Log.i(TAG, "Loading NitroThemeTransition C++ library...")
        System.loadLibrary("NitroThemeTransition")
        Log.i(TAG, "Successfully loaded NitroThemeTransition C++ library!")
        // The flag is set only after loadLibrary returns, so a thrown Error leaves it false.
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load NitroThemeTransition C++ library! Is it properly installed and linked? " +
                   "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        throw e
      }
    }
  }
}
