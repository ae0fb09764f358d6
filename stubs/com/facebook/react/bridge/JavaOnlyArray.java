/*
 * Stand-in for React Native's JavaOnlyArray: a ReadableArray and WritableArray held in a list.
 * Numbers are kept as Double, as JS numbers are.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps JS values in a list, with ints stored as Double, so getType reports Number. toArrayList
 * turns nested maps and arrays into plain Java collections. Asking for the wrong type throws
 * ClassCastException, and getBoolean or getInt on a null entry throws NullPointerException.
 */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> mBackingList = new ArrayList<>();

  @Override public int size() { return mBackingList.size(); }

  @Override public boolean isNull(int index) { return mBackingList.get(index) == null; }

  @Override public boolean getBoolean(int index) { return (Boolean) mBackingList.get(index); }

  @Override public double getDouble(int index) { return ((Number) mBackingList.get(index)).doubleValue(); }

  @Override public int getInt(int index) { return ((Number) mBackingList.get(index)).intValue(); }

  @Override public @Nullable String getString(int index) { return (String) mBackingList.get(index); }

  @Override public @Nullable ReadableArray getArray(int index) { return (ReadableArray) mBackingList.get(index); }

  @Override public @Nullable ReadableMap getMap(int index) { return (ReadableMap) mBackingList.get(index); }

  @Override public ReadableType getType(int index) { return ReadableType.of(mBackingList.get(index)); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mBackingList) {
      if (value instanceof ReadableMap) list.add(((ReadableMap) value).toHashMap());
      else if (value instanceof ReadableArray) list.add(((ReadableArray) value).toArrayList());
      else list.add(value);
    }
    return list;
  }

  @Override public void pushNull() { mBackingList.add(null); }

  @Override public void pushBoolean(boolean value) { mBackingList.add(value); }

  @Override public void pushDouble(double value) { mBackingList.add(value); }

  @Override public void pushInt(int value) { mBackingList.add((double) value); }

  @Override public void pushString(@Nullable String value) { mBackingList.add(value); }

  @Override public void pushArray(@Nullable ReadableArray array) { mBackingList.add(array); }

  @Override public void pushMap(@Nullable ReadableMap map) { mBackingList.add(map); }

  @Override public String toString() { return mBackingList.toString(); }
}
