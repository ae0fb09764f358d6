/*
 * Stand-in for React Native's ReactScrollView: a vertical ScrollView whose finger scrolling can be
 * switched off (the scrollEnabled prop), that glides to an offset with an animator (its fling
 * animator here) and jumps to one at once.
 */
package com.facebook.react.views.scroll;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ReactScrollView extends ScrollView
    implements ReactScrollViewHelper.HasSmoothScroll, ReactScrollViewHelper.HasFlingAnimator {
  private boolean mScrollEnabled = true;
  private final ValueAnimator mFlingAnimator = ValueAnimator.ofInt(0, 0);

  public ReactScrollView(Context context) {
    super(context);
    mFlingAnimator.addUpdateListener(a -> scrollTo(getScrollX(), (Integer) a.getAnimatedValue()));
  }

  public boolean getScrollEnabled() {
    return mScrollEnabled;
  }

  public void setScrollEnabled(boolean scrollEnabled) {
    mScrollEnabled = scrollEnabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return mScrollEnabled && super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return mScrollEnabled && super.onTouchEvent(ev);
  }

  @Override
  public void reactSmoothScrollTo(int x, int y) {
    mFlingAnimator.cancel();
    mFlingAnimator.setIntValues(getScrollY(), y);
    mFlingAnimator.setDuration(250);
    mFlingAnimator.start();
  }

  @Override
  public void scrollToPreservingMomentum(int x, int y) {
    scrollTo(x, y);
  }

  @Override
  public ValueAnimator getFlingAnimator() {
    return mFlingAnimator;
  }
}
