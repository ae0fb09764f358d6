/*
 * Lists the setters and the seek command that a video view manager implements for view type T,
 * which the delegate calls by prop or command name.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CarryVideoViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setSource(T view, @Nullable String value);
    void setPaused(T view, boolean value);
    void setMuted(T view, boolean value);
    void seek(T view, double position);
}
