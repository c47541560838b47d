/*
 * Extends ValueSupplier with setValue, so a value can also be handed back.
 */
package com.facebook.inject;

public interface ValueProvider extends ValueSupplier {
  void setValue(Object value);
  Object getValue();
}
