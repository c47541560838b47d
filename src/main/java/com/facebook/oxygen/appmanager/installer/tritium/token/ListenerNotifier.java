/*
 * Runnable posted by EligibilityTokenStore.notifyListeners. On the executor thread, it hands one
 * token to each listener in the store's set, in the set's iteration order.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token;

class ListenerNotifier implements Runnable {

  final EligibilityTokenStore store;
  final EligibilityToken token;

  ListenerNotifier(EligibilityTokenStore store, EligibilityToken token) {
    this.store = store;
    this.token = token;
  }

  @Override
  public void run() {
    for (EligibilityTokenListener listener : store.listeners) {
      listener.onTokenUpdated(token);
    }
  }
}
