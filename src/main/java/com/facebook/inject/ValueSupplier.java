/*
 * Supplies one value on request, typed only as Object.
 */
package com.facebook.inject;

public interface ValueSupplier {
  Object getValue();
}
