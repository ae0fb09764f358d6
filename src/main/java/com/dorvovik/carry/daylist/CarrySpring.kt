/*
 * Describes a spring by its response and damping fraction and converts from mass, stiffness and
 * damping. The derived stiffness and damping assume a unit mass.
 */
package com.dorvovik.carry.daylist

import kotlin.math.sqrt

// A spring given by its response (undamped period in seconds) and damping fraction.
public class CarrySpring(
    public val response: Double,
    public val dampingFraction: Double
) {
    // The same spring from mass, stiffness and damping.
    public constructor(mass: Double, stiffness: Double, damping: Double) : this(
        response = 2.0 * Math.PI / sqrt(stiffness / mass),
        dampingFraction = damping / (2.0 * sqrt(stiffness * mass))
    )

    /**
     * Example: a response of 0.5 s gives an angular frequency of 4π ≈ 12.57 and a stiffness of
     * about 157.9.
     */
    public val stiffness: Double get() = (2.0 * Math.PI / response) * (2.0 * Math.PI / response)

    public val damping: Double get() = 2.0 * dampingFraction * sqrt(stiffness)
}
