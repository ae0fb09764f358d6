package com.dorvovik.carry.notes

import android.text.style.UpdateLayout

/** Shared span whose presence makes a layout update its geometry. */
internal object CarryNoteRelayoutSpan : UpdateLayout
