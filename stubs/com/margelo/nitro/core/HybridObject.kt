/*
 * Stand-in for the Nitro core's HybridObject: the base of a Kotlin object that JS holds through
 * Nitro. Its C++ part would be made through createCxxPart and initHybrid; there is no native part
 * here, so neither is called and JS (a test) calls the Kotlin methods directly.
 */
package com.margelo.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  override fun toString(): String = "[HybridObject]"

  protected open fun createCxxPart(): CxxPart = CxxPart(this)

  protected open class CxxPart(javaPart: HybridObject) {
    protected open external fun initHybrid(): HybridData
  }
}
