/*
 * Holds the options for one theme transition, as built by native code through fromCpp, and
 * compares them by value. The data class's own equals and hashCode would compare the customShape
 * DoubleArray by reference, so both are overridden to use its contents instead. The Keep and
 * DoNotStrip annotations keep the class, its constructor and fromCpp from being removed or renamed
 * when the app is shrunk, because native code looks them up by name.
 */
package com.margelo.nitro.nitrothemetransition

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
data class ThemeTransitionOptions
  @DoNotStrip
  @Keep
  constructor(
    val kind: ThemeTransitionKind,
    val durationMs: Double,
    val originX: Double,
    val originY: Double,
    val settleFrames: Double,
    val direction: ThemeTransitionDirection,
    val angleDeg: Double,
    val shape: ThemeTransitionShape,
    val blurStyle: ThemeTransitionBlurStyle,
    val bands: Double,
    val customShape: DoubleArray
  ) {
    // Compares array fields by content rather than by reference.
    override fun equals(other: Any?): Boolean {
      // A reference match returns early, before any field is compared.
      if (this === other) return true
      // A null or any other type is never equal.
      if (other !is ThemeTransitionOptions) return false
      // The Double fields are boxed and compared with Double.equals, so NaN equals NaN but 0.0
      // differs from -0.0. For customShape, the arrays are compared element by element.
      return Objects.deepEquals(kind, other.kind) &&
        Objects.deepEquals(durationMs, other.durationMs) &&
        Objects.deepEquals(originX, other.originX) &&
        Objects.deepEquals(originY, other.originY) &&
        Objects.deepEquals(settleFrames, other.settleFrames) &&
        Objects.deepEquals(direction, other.direction) &&
        Objects.deepEquals(angleDeg, other.angleDeg) &&
        Objects.deepEquals(shape, other.shape) &&
        Objects.deepEquals(blurStyle, other.blurStyle) &&
        Objects.deepEquals(bands, other.bands) &&
        Objects.deepEquals(customShape, other.customShape)
    }

    // contentDeepHashCode hashes customShape by its elements, the same rule equals uses. Two
    // options holding equal but distinct arrays get the same hash.
    override fun hashCode(): Int {
      return arrayOf<Any?>(
        kind, durationMs, originX, originY, settleFrames, direction,
        angleDeg, shape, blurStyle, bands, customShape
      ).contentDeepHashCode()
    }

    companion object {
      // Called from native code.
      @Keep
      @DoNotStrip
      @JvmStatic
      private fun fromCpp(
        kind: ThemeTransitionKind,
        durationMs: Double,
        originX: Double,
        originY: Double,
        settleFrames: Double,
        direction: ThemeTransitionDirection,
        angleDeg: Double,
        shape: ThemeTransitionShape,
        blurStyle: ThemeTransitionBlurStyle,
        bands: Double,
        customShape: DoubleArray
      ): ThemeTransitionOptions {
        // The arguments go to the constructor in the same order they arrive.
        return ThemeTransitionOptions(
          kind, durationMs, originX, originY, settleFrames, direction,
          angleDeg, shape, blurStyle, bands, customShape
        )
      }
    }
  }
