package com.facebook.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* Requests a binding for the annotated type in the module given by {@link #inModule()}.
*/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface AutoBind {
  /**
  * @return The module in which to install the binding
  */
  Class<? extends Module> inModule();
}
