/*
 * Stand-in for React Native's JavaOnlyMap: a ReadableMap and WritableMap held in a map, in the
 * order keys were put. Numbers are kept as Double, as JS numbers are.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps JS values by key, in the order they were put, with ints stored as Double. isNull is also
 * true for a key that was never put. toHashMap returns a LinkedHashMap copy in that same order,
 * with nested maps and arrays converted recursively.
 */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return mBackingMap.containsKey(name); }

  @Override public boolean isNull(String name) { return mBackingMap.get(name) == null; }

  @Override public boolean getBoolean(String name) { return (Boolean) mBackingMap.get(name); }

  @Override public double getDouble(String name) { return ((Number) mBackingMap.get(name)).doubleValue(); }

  @Override public int getInt(String name) { return ((Number) mBackingMap.get(name)).intValue(); }

  @Override public @Nullable String getString(String name) { return (String) mBackingMap.get(name); }

  @Override public @Nullable ReadableArray getArray(String name) { return (ReadableArray) mBackingMap.get(name); }

  @Override public @Nullable ReadableMap getMap(String name) { return (ReadableMap) mBackingMap.get(name); }

  @Override public ReadableType getType(String name) { return ReadableType.of(mBackingMap.get(name)); }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
      else if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
      map.put(entry.getKey(), value);
    }
    return map;
  }

  @Override public void putNull(String key) { mBackingMap.put(key, null); }

  @Override public void putBoolean(String key, boolean value) { mBackingMap.put(key, value); }

  @Override public void putDouble(String key, double value) { mBackingMap.put(key, value); }

  @Override public void putInt(String key, int value) { mBackingMap.put(key, (double) value); }

  @Override public void putString(String key, @Nullable String value) { mBackingMap.put(key, value); }

  @Override public void putArray(String key, @Nullable ReadableArray value) { mBackingMap.put(key, value); }

  @Override public void putMap(String key, @Nullable ReadableMap value) { mBackingMap.put(key, value); }

  @Override public String toString() { return mBackingMap.toString(); }
}
