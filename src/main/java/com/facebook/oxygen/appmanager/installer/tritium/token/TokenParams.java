package com.facebook.oxygen.appmanager.installer.tritium.token;

/**
 * What an eligibility token request sends: the auth url, the package (SDK version) name, the
 * hashed app signature and the client time.
 */
public class TokenParams {
  private final String url;
  private final String packageName;
  private final String packageSignature;
  private final long clientTime;

  public TokenParams(String url, String packageName, String packageSignature, long clientTime) {
    this.url = url;
    this.packageName = packageName;
    this.packageSignature = packageSignature;
    this.clientTime = clientTime;
  }

  public String getUrl() {
    return url;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getPackageSignature() {
    return packageSignature;
  }

  public long getClientTime() {
    return clientTime;
  }
}
