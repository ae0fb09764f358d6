/*
 * Builds unit-sized outlines for each ThemeTransitionShape as flat x,y arrays and measures the
 * distance from the origin to the nearest edge. polygon chooses a generator, and inradius accepts
 * any array in that format.
 */
package com.margelo.nitro.nitrothemetransition

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

object IrisShape {
  fun polygon(shape: ThemeTransitionShape): FloatArray = when (shape) {
    ThemeTransitionShape.CIRCLE       -> regular(sides = 48, rotation = 0.0)
    // A rotation of -π/2 puts the first vertex at (0, -1).
    ThemeTransitionShape.DIAMOND      -> regular(sides = 4, rotation = -Math.PI / 2)
    ThemeTransitionShape.HEXAGON      -> regular(sides = 6, rotation = -Math.PI / 2)
    ThemeTransitionShape.ROUNDEDRECT  -> squircle(points = 32)
  }

  private fun regular(sides: Int, rotation: Double): FloatArray {
    val out = FloatArray(2 * sides)
    for (i in 0 until sides) {
      val angle = 2 * Math.PI * i / sides + rotation
      out[2 * i] = cos(angle).toFloat()
      out[2 * i + 1] = sin(angle).toFloat()
    }
    return out
  }

  private fun squircle(points: Int): FloatArray {
    val out = FloatArray(2 * points)
    for (i in 0 until points) {
      val angle = 2 * Math.PI * i / points
      val c = cos(angle)
      val s = sin(angle)
      // Taking the signed square root of cos and sin pushes points toward the corners. At 45°, c =
      // s ≈ 0.707 and both become ≈ 0.841, while points on the axes stay at 1.
      out[2 * i] = ((if (c < 0) -1.0 else 1.0) * sqrt(abs(c))).toFloat()
      out[2 * i + 1] = ((if (s < 0) -1.0 else 1.0) * sqrt(abs(s))).toFloat()
    }
    return out
  }

  fun inradius(polygon: FloatArray): Float {
    // Fewer than three vertices cannot enclose an area, so the result falls back to 1.
    if (polygon.size < 6) return 1f
    val n = polygon.size / 2
    var inradius = Float.MAX_VALUE
    for (i in 0 until n) {
      val ax = polygon[2 * i]
      val ay = polygon[2 * i + 1]
      val j = ((i + 1) % n) * 2
      val dx = polygon[j] - ax
      val dy = polygon[j + 1] - ay
      val edgeLengthSquared = dx * dx + dy * dy
      if (edgeLengthSquared <= 0f) continue
      // t projects the origin onto the edge and is clamped to the segment. For the diamond edge
      // (0,-1)→(1,0), t = 0.5, the point is (0.5,-0.5), and its distance is ≈ 0.707.
      val t = (-(ax * dx + ay * dy) / edgeLengthSquared).coerceIn(0f, 1f)
      inradius = minOf(inradius, hypot(ax + t * dx, ay + t * dy))
    }

    // A zero or NaN distance falls back to 1.
    return if (inradius.isFinite() && inradius > 0f) inradius else 1f
  }
}
