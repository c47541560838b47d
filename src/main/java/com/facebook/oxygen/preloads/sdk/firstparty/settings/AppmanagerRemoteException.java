/*
 * Checked exception whose only state is a public int reason code tagged with Reason.
 */
package com.facebook.oxygen.preloads.sdk.firstparty.settings;

public class AppmanagerRemoteException extends Exception {

  public @AppmanagerRemoteException$Reason int reason;
}
