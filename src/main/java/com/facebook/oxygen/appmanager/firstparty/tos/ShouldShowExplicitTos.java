/*
 * Broadcast receiver with an empty onReceive; TosManager enables it only while the partner TOS
 * check is eligible.
 */
package com.facebook.oxygen.appmanager.firstparty.tos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShouldShowExplicitTos extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {}
}
