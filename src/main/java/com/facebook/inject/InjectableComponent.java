package com.facebook.inject;

/**
 * Marks an Android component whose members are injected from its Context's injector.
 */
public interface InjectableComponent {
}
