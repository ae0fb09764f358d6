/*
 * Stand-in for React Native's ReactRootView: the view an activity shows for its main component.
 * JS mounts the component's views into it.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;
import com.facebook.react.uimanager.RootView;

public class ReactRootView extends FrameLayout implements RootView {
  public ReactRootView(Context context) {
    super(context);
  }
}
