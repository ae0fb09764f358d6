/*
 * Marks are either a plain named style or a link.
 */
package com.dorvovik.carry.notes

/** A mark on a text run. */
internal sealed interface NoteMark {
    data class Simple(val name: String) : NoteMark
    data class Link(val href: Any) : NoteMark
}
