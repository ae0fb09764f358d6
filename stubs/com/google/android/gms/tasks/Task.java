/*
 * Stand-in for Play services' Task: a result that comes later. The stand-in's tasks have their
 * result already; listeners run on the main looper, after the caller has returned, as they would
 * once a real task completed.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;

public class Task<TResult> {
  private final @Nullable TResult mResult;

  private Task(@Nullable TResult result) {
    mResult = result;
  }

  public static <T> Task<T> forResult(@Nullable T result) {
    return new Task<>(result);
  }

  public boolean isSuccessful() {
    return true;
  }

  public @Nullable TResult getResult() {
    return mResult;
  }

  public @Nullable Exception getException() {
    return null;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
