// Stand-in for the maker's secure intents library: pending intents that cannot be hijacked.
package com.facebook.secure.pendingintent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import javax.annotation.Nullable;

/**
 * Builds pending intents that are immutable when asked (setImmutable or FLAG_IMMUTABLE), and whose
 * intent can be scoped to this app's own package, so that no other app can redirect them.
 */
public class SecurePendingIntent {

  public static Builder newBuilder() {
    return new Builder();
  }

  /** Collects the intent and scope, then creates the pending intent. */
  public static class Builder {
    private Intent intent = new Intent();
    private boolean internal;
    private boolean immutable;

    public Builder setIntent(Intent intent) {
      this.intent = intent;
      return this;
    }

    public Builder setIntent(Intent intent, @Nullable ClassLoader classLoader) {
      if (classLoader != null) {
        intent.setExtrasClassLoader(classLoader);
      }
      return setIntent(intent);
    }

    /** Uses an empty intent (for a pending intent that only identifies the caller). */
    public Builder setNoIntent() {
      return setIntent(new Intent());
    }

    /** Restricts the intent to components of this app. */
    public Builder internalScope() {
      internal = true;
      return this;
    }

    public Builder setImmutable() {
      immutable = true;
      return this;
    }

    /** Chooses an activity pending intent for {@link #getPendingIntent}. */
    public Builder forActivity() {
      return this;
    }

    public PendingIntent getActivity(Context context, int requestCode, int flags) {
      return PendingIntent.getActivity(context, requestCode, prepare(context), secure(flags));
    }

    public PendingIntent getBroadcast(Context context, int requestCode, int flags) {
      return PendingIntent.getBroadcast(context, requestCode, prepare(context), secure(flags));
    }

    public PendingIntent getService(Context context, int requestCode, int flags) {
      return PendingIntent.getService(context, requestCode, prepare(context), secure(flags));
    }

    public PendingIntent getPendingIntent(Context context, int requestCode, int flags) {
      return getActivity(context, requestCode, flags);
    }

    private Intent prepare(Context context) {
      if (internal && intent.getComponent() == null && intent.getPackage() == null) {
        intent.setPackage(context.getPackageName());
      }
      return intent;
    }

    private int secure(int flags) {
      if (immutable) {
        flags = (flags & ~PendingIntent.FLAG_MUTABLE) | PendingIntent.FLAG_IMMUTABLE;
      } else if ((flags & PendingIntent.FLAG_IMMUTABLE) == 0) {
        // A sender fills in the result (e.g. the installer's status), as callers that want no
        // fill-in ask with setImmutable().
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      return flags;
    }
  }
}
