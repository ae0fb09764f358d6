/*
 * Stand-in for React Native's Event: a named event from one view (its surface and React tag),
 * with the data JS receives.
 */
package com.facebook.react.uimanager.events;

import androidx.annotation.Nullable;
import com.facebook.react.bridge.WritableMap;

public abstract class Event<T extends Event<T>> {
  private final int mSurfaceId;
  private final int mViewTag;

  protected Event(int surfaceId, int viewTag) {
    mSurfaceId = surfaceId;
    mViewTag = viewTag;
  }

  public final int getSurfaceId() {
    return mSurfaceId;
  }

  public final int getViewTag() {
    return mViewTag;
  }

  public abstract String getEventName();

  protected @Nullable WritableMap getEventData() {
    return null;
  }

  /** The data JS receives with the event. */
  public final @Nullable WritableMap getData() {
    return getEventData();
  }

  public boolean canCoalesce() {
    return true;
  }
}
