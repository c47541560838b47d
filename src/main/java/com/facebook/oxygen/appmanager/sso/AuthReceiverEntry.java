/*
 * Immutable pair of a package name and a receiver class name, forming one entry of the auth
 * receiver registry.
 */
package com.facebook.oxygen.appmanager.sso;

/**
 * Node in the auth receivers list.
 */
class AuthReceiverEntry {
  public final String packageName;
  public final String receiverClassName;

public AuthReceiverEntry(final String packageName, final String receiverClassName) {
    this.packageName = packageName;
    this.receiverClassName = receiverClassName;
  }
}
