package com.dorvovik.carry.notes

/** Link span carrying its `href` value. */
internal class CarryNoteLinkSpan(val href: Any)
