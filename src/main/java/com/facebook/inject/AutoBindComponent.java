package com.facebook.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* Like {@link AutoBind} but for components.
*/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface AutoBindComponent {
  /**
  * @return The module in which to install the binding
  */
  Class<? extends Module> inModule();
}
