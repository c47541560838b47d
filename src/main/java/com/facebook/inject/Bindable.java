package com.facebook.inject;

/**
 * An object an injector hands out for a binding annotation, see {@link ServiceLocator#getBinding}.
 */
public interface Bindable {
}
