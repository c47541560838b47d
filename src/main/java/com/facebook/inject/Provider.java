package com.facebook.inject;

/**
 * Hands out the value of one binding. Each get() asks the injector again, so a binding that is not
 * a singleton gives a new instance each time.
 */
public interface Provider<T> extends javax.inject.Provider<T> {
  @Override
  T get();
}
