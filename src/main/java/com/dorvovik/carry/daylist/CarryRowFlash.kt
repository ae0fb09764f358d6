package com.dorvovik.carry.daylist

// A flash shown on a row: which row, when it started and how many pulses it runs.
public class CarryRowFlash(
    public val id: String,
    public val startedAt: Long,
    public val pulses: Int
)
