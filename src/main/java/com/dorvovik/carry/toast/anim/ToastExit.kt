package com.dorvovik.carry.toast.anim

/** Which way the card leaves the screen. */
enum class ToastExit { UP, LEFT, RIGHT }
