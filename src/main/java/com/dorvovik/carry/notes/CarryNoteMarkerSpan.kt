package com.dorvovik.carry.notes

/** Stateless marker span. */
internal class CarryNoteMarkerSpan
