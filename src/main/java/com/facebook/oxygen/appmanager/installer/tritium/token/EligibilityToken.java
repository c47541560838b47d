package com.facebook.oxygen.appmanager.installer.tritium.token;

import org.json.JSONObject;

/**
 * Data class that holds the Eligibility Token and when it expires
 */
public class EligibilityToken {
  private final boolean eligible;
  private final String token;
  /**
   * Seconds since the epoch. shouldRefresh converts the millisecond clock to seconds before
   * comparing.
   */
  private final long expirationTimeSec;

  public EligibilityToken(boolean eligible, String token, long expirationTimeSec) {
    this.eligible = eligible;
    this.token = token;
    this.expirationTimeSec = expirationTimeSec;
  }

  public boolean isEligible() {
    return eligible;
  }

  public String getToken() {
    return token;
  }

  public long getExpirationTimeSec() {
    return expirationTimeSec;
  }

  /**
   * Parse the JSONObject in the "eligibility_token" key of a JSONObject.
   * @param srcNode The JSONObject containing the information to parse
   * @return an EligibilityToken representing the parsed data, or null if eligibility was not
   * present in srcNode
   */
  public static EligibilityToken fromJson(JSONObject srcNode) {
    try {
      JSONObject tokenNode = srcNode.optJSONObject("eligibility_token");
      if (tokenNode == null) {
        return null;
      }
      // is_eligible is mandatory. If it is missing or not a boolean, a JSONException is rethrown
      // unchecked.
      boolean eligible = tokenNode.getBoolean("is_eligible");
      // optString and optLong fall back to defaults instead of throwing, so token and expiration
      // may be absent.
      String token = tokenNode.optString("token");
      long expirationTimeSec = tokenNode.optLong("expiration");
      return new EligibilityToken(eligible, token, expirationTimeSec);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public String toString() {
    return "EligibilityToken{" +
        "mIsEligible=" + eligible +
        ", mToken='" + token + '\'' +
        ", mExpirationTimeSec=" + expirationTimeSec +
        '}';
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
