/*
 * Declares a single read-write flag that toggles whether finger scrolling moves a view.
 */
package com.dorvovik.carry.daylist

/** Switches whether a finger scroll moves the view. */
interface FingerScrollSwitch {
    var fingerScrolls: Boolean
}
