package com.facebook.oxygen.appmanager.configuration.preloadstate;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

/**
 * This is a BroadcastReceiver that we use just to get its enabled/disabled state.
 *
 * While it is not enabled, no snapshot has been stored on this device yet.
 */
@SuppressLint("EndpointWithoutSwitchOff")
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SnapshotLoggedFlag extends BroadcastReceiver {
  /**
   * Handles no broadcasts; only the component's enabled state is used, read and set by
   * PreloadSnapshotRegistry.ensureReceiverEnabled.
   */
  @Override
  public void onReceive(Context context, Intent intent) {}
}
