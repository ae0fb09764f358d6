package com.dorvovik.carry.daylist

/**
 * An auto-scroll request: its direction and its depth.
 */
class CarryAutoScrollIntent(
    val dir: Int,
    val depth: Float,
)
