/*
 * Checks the sweep math used by the theme transition on a 1000×2000 screen. It covers the unit
 * normal for a direction turned by an angle, the range the screen's corners project onto along a
 * normal, and the paths for a half plane and a slab. Paths are turned into Regions with native
 * graphics, so coverage can be tested point by point.
 */
package com.margelo.nitro.nitrothemetransition

import android.graphics.Path
import android.graphics.Region
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SweepGeometryTest {

  @Test
  fun normalPointsAlongTheDirectionTurnedByTheAngle() {
    assertArrayEquals(floatArrayOf(0f, -1f), SweepGeometry.normal(ThemeTransitionDirection.TOP, 0.0), 0f)
    assertArrayEquals(floatArrayOf(0f, 1f), SweepGeometry.normal(ThemeTransitionDirection.BOTTOM, 0.0), 0f)
    assertArrayEquals(floatArrayOf(-1f, 0f), SweepGeometry.normal(ThemeTransitionDirection.LEFT, 0.0), 0f)
    assertArrayEquals(floatArrayOf(1f, 0f), SweepGeometry.normal(ThemeTransitionDirection.RIGHT, 0.0), 0f)
    assertArrayEquals(floatArrayOf(1f, 0f), SweepGeometry.normal(ThemeTransitionDirection.TOP, 90.0), 1e-6f)
    assertArrayEquals(floatArrayOf(-0.70711f, -0.70711f), SweepGeometry.normal(ThemeTransitionDirection.LEFT, 45.0), 1e-5f)
  }

  @Test
  fun projectionSpansTheScreenCorners() {
    // The result is the min and max of the corners dotted with the normal. For (0.6, 0.8) the
    // corners give 0, 600, 1600 and 2200; for (0.6, -0.8) they give 0, 600, -1600 and -1000.
    assertArrayEquals(floatArrayOf(-2000f, 0f), SweepGeometry.projection(1000f, 2000f, 0f, -1f), 0f)
    assertArrayEquals(floatArrayOf(0f, 2200f), SweepGeometry.projection(1000f, 2000f, 0.6f, 0.8f), 1e-3f)
    assertArrayEquals(floatArrayOf(-1600f, 600f), SweepGeometry.projection(1000f, 2000f, 0.6f, -0.8f), 1e-3f)
  }

  @Test
  fun halfPlaneAndSlabCoverTheirSideOfTheLinesAcrossTheScreen() {
    val reach = SweepGeometry.reach(1000f, 2000f)
    val half = covered { SweepGeometry.addHalfPlane(it, 1f, 0f, 100f, reach) }
    // The half plane along (1, 0) at 100 covers x past 100 and reaches beyond the screen, so (999,
    // -1999) is covered too. x = 50 is not.
    assertEquals(listOf(true, true, true, false), listOf(half.contains(150, 0), half.contains(150, 1999), half.contains(999, -1999), half.contains(50, 0)))
    val slab = covered { SweepGeometry.addSlab(it, 0f, -1f, 100f, 200f, reach) }
    // Along (0, -1), a distance of 100 to 200 means y from -100 to -200. So -150 is in, and -50
    // and -250 are out.
    assertEquals(listOf(true, true, false, false), listOf(slab.contains(0, -150), slab.contains(999, -150), slab.contains(0, -50), slab.contains(0, -250)))
  }

  private fun covered(build: (Path) -> Unit): Region {
    val path = Path().also(build)
    return Region().apply { setPath(path, Region(-10000, -10000, 10000, 10000)) }
  }
}
