package com.margelo.nitro.nitrothemetransition;

public final class R {
  private R() { /* no instances */ }
}
