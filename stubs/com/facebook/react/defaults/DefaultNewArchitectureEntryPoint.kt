/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric is on. This
 * stand-in renders the new architecture's way only.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
