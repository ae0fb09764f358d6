/*
 * Stand-in for React Native's ReactRootView: the view an activity shows for its main component.
 * JS mounts the component's views into it.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;
import com.facebook.react.uimanager.RootView;

public class ReactRootView extends FrameLayout implements RootView {
  private final String mJSModuleName;

  public ReactRootView(Context context, String jsModuleName) {
    super(context);
    mJSModuleName = jsModuleName;
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }
}
