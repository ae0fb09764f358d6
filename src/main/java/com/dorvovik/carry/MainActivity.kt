/*
 * Hosts the React Native root component "carry" and prepares native state around its lifecycle.
 * onCreate installs the screens fragment factory and the boot splash, hands the launch intent to
 * PushDeepLink, lets ReactActivity create itself, and then applies the orientation rule.
 * onConfigurationChanged applies the same rule again on every configuration change. onNewIntent
 * passes later intents through PushDeepLink before the superclass sees them. The React delegate is
 * built with the same component name that getMainComponentName returns.
 */
package com.dorvovik.carry

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {

  /**
   * `RNBootSplash.init(this, R.style.BootTheme)` runs before `super.onCreate(...)` so the
   * splash is installed before the first frame.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the fragment factory before super so restored fragments are created through it.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    RNBootSplash.init(this, R.style.BootTheme)
    // Adopt a launch deep link before super.onCreate.
    PushDeepLink.adopt(intent)
    super.onCreate(savedInstanceState)
    // This runs on every create, including recreation, so the rule holds from the first
    // configuration onward.
    holdOrientation(resources.configuration)
  }

  // Phones portrait, tablets free (see holdOrientation).
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    holdOrientation(newConfig)
  }

  /**
   * Holds phones in portrait and leaves tablets free. A device counts as a tablet when its
   * smallest width is at least [TABLET_MIN_WIDTH_DP]; an unknown width (0) is left free too.
   */
  private fun holdOrientation(config: Configuration) {
    val smallestWidth = config.smallestScreenWidthDp
    // Example: a phone at 411dp falls in 1 until 600 and is pinned to portrait. A 600dp tablet, or
    // a reported width of 0, gets UNSPECIFIED.
    val wanted =
        if (smallestWidth in 1 until TABLET_MIN_WIDTH_DP) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // The orientation is only assigned when it differs, so repeated configuration changes don't
    // reassign the same value.
    if (requestedOrientation != wanted) requestedOrientation = wanted
  }

  override fun onNewIntent(intent: Intent) {
    // A push can arrive while the app is alive (tap from the notification
    // shade / recents): adopt it so the session that consumes next is this one.
    PushDeepLink.adopt(intent)
    // adopt and holdIfUnheard both see the intent before super.onNewIntent forwards it to React.
    PushDeepLink.holdIfUnheard(intent)
    super.onNewIntent(intent)
  }

  /**
   * This must match the name the JS bundle registers; the delegate below reads it back through
   * mainComponentName.
   */
  override fun getMainComponentName(): String = "carry"

  /**
   * Returns the instance of the [ReactActivityDelegate]. [DefaultReactActivityDelegate]
   * enables Fabric according to [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled
      )

  private companion object {
    /** Smallest width in dp from which a device counts as a tablet (`sw600dp`). */
    const val TABLET_MIN_WIDTH_DP = 600
  }
}
