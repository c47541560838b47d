/*
 * Receives the outcome of the early-TOS prompt: accepted or dismissed.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

public interface EarlyTosCallbacks {
  void onAccepted();
  void onDismissed();
}
