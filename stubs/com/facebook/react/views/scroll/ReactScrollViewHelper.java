/*
 * Stand-in for React Native's ReactScrollViewHelper: the capabilities a React scroll view offers
 * to the views inside it.
 */
package com.facebook.react.views.scroll;

import android.animation.ValueAnimator;

public class ReactScrollViewHelper {
  /** A scroll view that can glide to an offset, or jump there without stopping a fling. */
  public interface HasSmoothScroll {
    void reactSmoothScrollTo(int x, int y);

    void scrollToPreservingMomentum(int x, int y);
  }

  /** A scroll view whose fling runs as an animator. */
  public interface HasFlingAnimator {
    ValueAnimator getFlingAnimator();
  }
}
