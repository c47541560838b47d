package com.facebook.oxygen.preloads.sdk.firstparty.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A first-party app enables this component of its own once its user accepted the ToS; the app
 * manager reads only its enabled state.
 */
public class TosAcceptedFlag extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {}
}
