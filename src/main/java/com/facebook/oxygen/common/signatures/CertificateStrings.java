package com.facebook.oxygen.common.signatures;

/**
 * The certificates that SignatureSets turns into Signatures: hex strings, several in a list
 * separated by commas. The certificates of the apps this one trusts are not part of this source;
 * until they are filled in, each entry is empty, so its Signature matches no installed app and
 * every check against it fails.
 */
final class CertificateStrings {
  static final String FIRST = "";
  static final String SECOND = "";
  static final String THIRD = "";
  static final String FOURTH = "";
  static final String FIFTH = "";
  static final String SIXTH = "";
  static final String SEVENTH = "";
  static final String EIGHTH = "";
  static final String NINTH = "";

  // Lists, by the names their callers use.
  static final String APP_LIST = "";
  static final String SYSTEM_LIST = "";
  static final String FIRST_PARTY_LIST = "";
  static final String INTERNAL_LIST = "";
  static final String DEV_TEST_LIST = "";

  static final String APP_MANAGER = "";
  static final String APP = "";
  static final String INSTALLER = "";
  static final String STORE = "";
  static final String TOOL = "";
  static final String PRELOAD = "";
  static final String PLATFORM = "";
  static final String INSTALLED_APPS = "";
  static final String APK = "";
  static final String TSB = "";
  static final String XAC_COMP = "";
  static final String OLD = "";
  static final String NEW = "";
  static final String OLD_DEBUG = "";
  static final String NEW_DEBUG = "";
  static final String UPDATE_ONLY = "";
  static final String WHITELISTED = "";

  private CertificateStrings() {}
}
