// Stand-in for the maker's URL library: checks the family's own URLs.
package com.facebook.url;

import android.net.Uri;

import java.util.Locale;

/** Checks URL schemes and whether a URL is on the family's own web domains. */
public class FacebookUrlChecker {

  private static final String[] DOMAINS = {"social.example", "photos.example"};

  /** @return true for http and https URLs */
  public static boolean isHttpUri(Uri uri) {
    String scheme = uri.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  public static boolean isHttpsUri(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme());
  }

  /** @return true if the host is one of the domains or a subdomain of one */
  public static boolean isFacebookUri(Uri uri) {
    String host = uri.getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.US);
    for (String domain : DOMAINS) {
      if (host.equals(domain) || host.endsWith("." + domain)) {
        return true;
      }
    }
    return false;
  }
}
