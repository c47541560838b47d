/*
 * Broadcast receiver whose onReceive accepts any context and intent and does nothing, so any
 * broadcast delivered to it has no effect.
 */
package com.facebook.oxygen.appmanager.installapi.qeconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class OxInstallApiQeFlag extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
