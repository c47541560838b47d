/*
 * Lets any holder of a ServiceLocator hand it out through one getter.
 */
package com.facebook.inject;

public interface InjectorHolder {
  ServiceLocator getInjector();
}
