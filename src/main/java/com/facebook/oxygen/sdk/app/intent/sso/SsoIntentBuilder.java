package com.facebook.oxygen.sdk.app.intent.sso;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that opens an installed app of the family so the user can sign in with the
 * account already on the device; the source names the screen that sent the user.
 */
public class SsoIntentBuilder {

  private final Context context;
  private final String packageName;
  private String source;

  public SsoIntentBuilder(Context context, String packageName) {
    this.context = context;
    this.packageName = packageName;
  }

  public SsoIntentBuilder withSource(String source) {
    this.source = source;
    return this;
  }

  /** The app's launcher intent, or a bare main intent for the package when it has none. */
  public Intent build() {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null) {
      intent = new Intent(Intent.ACTION_MAIN).setPackage(packageName);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("referrer", source);
    return intent;
  }
}
