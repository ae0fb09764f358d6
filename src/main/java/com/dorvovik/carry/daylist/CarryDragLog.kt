/*
 * Gives drag code a logging call under TAG that takes its message lazily, as a lambda.
 */
package com.dorvovik.carry.daylist

/**
 * Diagnostics hook for the day-list drag motion, tagged [TAG].
 */
object CarryDragLog {
  const val TAG = "CarryDayListDrag"

  fun say(words: () -> String) {
    // Logging is off: the message is never built.
  }
}
