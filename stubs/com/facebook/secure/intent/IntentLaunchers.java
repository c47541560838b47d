// Stand-in for the maker's secure intents library: the launchers for internal and trusted targets.
package com.facebook.secure.intent;

/** Hands out the app's two activity launchers. */
public class IntentLaunchers {

  private static final IntentLaunchers INSTANCE = new IntentLaunchers();

  private final IntentLauncher internalLauncher = new IntentLauncher(true);
  private final IntentLauncher trustedLauncher = new IntentLauncher(false);

  public static IntentLaunchers getInstance() {
    return INSTANCE;
  }

  /** Launches only this app's own activities. */
  public IntentLauncher getLauncher() {
    return internalLauncher;
  }

  /** Launches other apps' activities, without granting them URI permissions. */
  public IntentLauncher getTrustedLauncher() {
    return trustedLauncher;
  }
}
