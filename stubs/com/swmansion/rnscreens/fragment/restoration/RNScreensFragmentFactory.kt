/*
 * Stand-in for react-native-screens' RNScreensFragmentFactory: the fragment factory an activity
 * installs before its fragments are restored. Nothing here has screens' native fragments, so every
 * fragment is made the FragmentFactory's way.
 */
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
