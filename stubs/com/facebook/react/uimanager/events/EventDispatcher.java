/*
 * Stand-in for React Native's EventDispatcher: hands view events to JS. This one sends each event
 * at once, through the context's emitToJS with the Event itself as payload, so the host (standing
 * for JS) sees its name, view tag and data.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

public class EventDispatcher {
  private final ReactContext mReactContext;

  public EventDispatcher(ReactContext reactContext) {
    mReactContext = reactContext;
  }

  public void dispatchEvent(Event<?> event) {
    mReactContext.emitToJS(event.getEventName(), event);
  }
}
