/*
 * Stand-in for React Native's LayoutShadowNode: the layout node of a view. Layout here is the
 * Android views' own, so the node holds nothing.
 */
package com.facebook.react.uimanager;

public class LayoutShadowNode {}
