package com.facebook.inject;

/**
 * Thrown when an injector cannot provide what was asked of it.
 */
public class ProvisioningException extends RuntimeException {
  public ProvisioningException(final String message) {
    super(message);
  }

  public ProvisioningException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
