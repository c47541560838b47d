// Stand-in for the maker's secure intents library: parsing of untrusted URIs.
package com.facebook.secure.uri;

import android.net.Uri;

import java.util.Locale;

/** Parses a URI and refuses the schemes that can reach local files, code or other intents. */
public class SecureUri {

  private static final String[] REFUSED_SCHEMES = {"javascript", "file", "content", "data", "intent"};

  /** @throws SecurityException if the URI uses a refused scheme */
  public static Uri parse(String uriString) {
    Uri uri = Uri.parse(uriString);
    String scheme = uri.getScheme();
    if (scheme != null) {
      String lower = scheme.trim().toLowerCase(Locale.US);
      for (String refused : REFUSED_SCHEMES) {
        if (lower.equals(refused)) {
          throw new SecurityException("Refused URI scheme: " + scheme);
        }
      }
    }
    return uri;
  }
}
