package com.facebook.oxygen.appmanager.firstparty.tos;

/** Listener for TOS acceptance. When the TOS is accepted, this listener will be notified.  */
public interface TosAcceptanceListener {
  void onTosAccepted(TosSubsystem subsystem, String tosAcceptor);
}
