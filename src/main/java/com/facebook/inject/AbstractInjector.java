/*
 * Base for injectors that forward lookups to a ServiceLocator and keep that locator in a field
 * that subclasses can use.
 */
package com.facebook.inject;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class AbstractInjector extends InjectorDelegate {
	  protected final ServiceLocator injector;

	  public AbstractInjector(final ServiceLocator injector) {
	    super(injector);
	    this.injector = injector;
	  }

	  @Override
	  @Deprecated
	  public InjectionContext asInjector() {
	    // Returns this object, not the locator's own view as InjectorDelegate would.
	    return this;
	  }
}
