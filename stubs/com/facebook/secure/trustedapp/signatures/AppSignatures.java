// Stand-in for the maker's secure intents library: the signing certificates of its app groups.
package com.facebook.secure.trustedapp.signatures;

import android.content.pm.Signature;

/**
 * The signatures of the maker's app groups. Their certificates are not part of this source; until
 * they are filled in, each is empty and matches no installed app.
 */
public final class AppSignatures {
  public static final Signature CORE_APPS = new Signature(new byte[0]);
  public static final Signature PHOTO_APP = new Signature(new byte[0]);

  private AppSignatures() {}
}
