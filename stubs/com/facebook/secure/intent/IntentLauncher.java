// Stand-in for the maker's secure intents library: an activity launcher with a fixed scope.
package com.facebook.secure.intent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nullable;

/**
 * Starts activities within a scope. The internal scope keeps the intent inside this app (an
 * implicit intent is pinned to the app's package; another app's component is refused); the
 * trusted scope leaves the target alone but drops URI permission grants.
 */
public class IntentLauncher {

  private final boolean internal;

  IntentLauncher(boolean internal) {
    this.internal = internal;
  }

  public void launchActivity(Intent intent, Context context) {
    launchActivity(intent, null, context);
  }

  public void launchActivity(Intent intent, @Nullable Bundle options, Context context) {
    if (internal) {
      ComponentName component = intent.getComponent();
      if (component != null && !component.getPackageName().equals(context.getPackageName())) {
        throw new SecurityException("Not an internal activity: " + component);
      }
      if (component == null && intent.getPackage() == null) {
        intent.setPackage(context.getPackageName());
      }
    } else {
      intent.removeFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent, options);
  }
}
