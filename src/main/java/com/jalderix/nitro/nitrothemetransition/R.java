package com.jalderix.nitro.nitrothemetransition;

public final class R {
  private R() { /* no instances */ }
}
