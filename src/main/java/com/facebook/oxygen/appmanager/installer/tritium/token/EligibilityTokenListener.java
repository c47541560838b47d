package com.facebook.oxygen.appmanager.installer.tritium.token;

/**
 * Listener for updates of an EligibilityToken.
 */
public interface EligibilityTokenListener {
  /**
   * Called on the store's executor thread, after the token has been committed.
   */
  void onTokenUpdated(EligibilityToken token);
}
