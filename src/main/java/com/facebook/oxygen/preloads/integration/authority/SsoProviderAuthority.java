package com.facebook.oxygen.preloads.integration.authority;

/**
 * The authority of the dogfooding provider an SSO app declares: its package name followed by
 * ".dogfooding".
 */
public class SsoProviderAuthority {
  public static String get(String packageName) {
    return packageName + ".dogfooding";
  }
}
