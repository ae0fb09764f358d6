/*
 * Stand-in for React Native's ReactProp annotation: names the prop a setter takes.
 */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
  String name();

  String customType() default "__default_type__";

  boolean defaultBoolean() default false;

  int defaultInt() default 0;

  float defaultFloat() default 0f;

  double defaultDouble() default 0.0;
}
