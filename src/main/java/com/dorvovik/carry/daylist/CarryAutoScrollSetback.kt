package com.dorvovik.carry.daylist

/**
 * Auto-scroll setback in each direction; both default to zero.
 */
class CarryAutoScrollSetback(
    val up: Float = 0f,
    val down: Float = 0f,
)
