/*
 * Declares the abstract Kotlin side of the ThemeTransition hybrid object: subclasses implement
 * begin, abort and commit, and createCxxPart pairs each instance with a native part created by the
 * external initHybrid. The keep annotations stop shrinking from removing or renaming these
 * members.
 */
package com.margelo.nitro.nitrothemetransition

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.margelo.nitro.core.HybridObject
import com.margelo.nitro.core.Promise
import dalvik.annotation.optimization.FastNative

/**
 * A Kotlin class representing the ThemeTransition HybridObject.
 * Implement this abstract class to create Kotlin-based instances of ThemeTransition.
 *
 * @keepLikePrivate
 */
@DoNotStrip
@Keep
abstract class HybridThemeTransitionSpec: HybridObject() {
  override fun toString(): String {
    return "[HybridObject ThemeTransition]"
  }

  // Methods
  @DoNotStrip
  @Keep
  @Throws(InterruptedException::class)
  abstract fun begin(): Boolean

  @DoNotStrip
  @Keep
  @Throws(InterruptedException::class)
  abstract fun abort()

  /**
   * commit hands back a Promise instead of returning directly, while begin and abort are declared
   * to throw InterruptedException.
   */
  @DoNotStrip
  @Keep
  abstract fun commit(options: ThemeTransitionOptions): Promise<Unit>

  /**
   * Each call builds a new CxxPart bound to this instance.
   */
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
  
  protected open class CxxPart(javaPart: HybridThemeTransitionSpec): HybridObject.CxxPart(javaPart) {
    @DoNotStrip
    @FastNative
    override external fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridThemeTransitionSpec"
  }
}
