package com.margelo.nitro.nitrothemetransition

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos

class IrisShapeTest {

  @Test
  fun eachShapeHasItsVerticesAndInradius() {
    // Vertex count, first vertex, nearest edge from the centre.
    val expected = mapOf(
      ThemeTransitionShape.CIRCLE to Triple(48, floatArrayOf(1f, 0f), cos(PI / 48).toFloat()),
      ThemeTransitionShape.DIAMOND to Triple(4, floatArrayOf(0f, -1f), 0.70711f),
      ThemeTransitionShape.HEXAGON to Triple(6, floatArrayOf(0f, -1f), 0.86603f),
      ThemeTransitionShape.ROUNDEDRECT to Triple(32, floatArrayOf(1f, 0f), 0.99976f),
    )
    for ((shape, want) in expected) {
      val polygon = IrisShape.polygon(shape)
      assertEquals("$shape", want.first * 2, polygon.size)
      assertArrayEquals("$shape", want.second, polygon.copyOf(2), 1e-5f)
      assertEquals("$shape", want.third, IrisShape.inradius(polygon), 1e-4f)
    }
    // The rounded rect's corners bulge out to √cos 45° on both axes.
    assertArrayEquals(floatArrayOf(0.8409f, 0.8409f), IrisShape.polygon(ThemeTransitionShape.ROUNDEDRECT).copyOfRange(8, 10), 1e-4f)
  }

  @Test
  fun inradiusTakesTheNearestPointOfEachEdgeAndFallsBackToOne() {
    // The origin's foot on the line y = 0 lies off the edge (2,0)-(3,0): the nearest point is its end.
    assertEquals(2f, IrisShape.inradius(floatArrayOf(2f, 0f, 3f, 0f, 3f, 1f)), 1e-6f)
    assertEquals(1f, IrisShape.inradius(floatArrayOf(0.5f, 0.5f, -0.5f, 0.5f)), 0f)
    // An edge through the origin gives a zero distance.
    assertEquals(1f, IrisShape.inradius(floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f)), 0f)
  }
}
