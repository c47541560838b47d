package com.facebook.oxygen.sdk.app.tritium.api;

/** The result of a Tritium install session: the installer's result code and message. */
public class TritiumInstallStatus {
  private final int resultCode;
  private final String message;

  public TritiumInstallStatus(int resultCode, String message) {
    this.resultCode = resultCode;
    this.message = message;
  }

  public int getResultCode() {
    return resultCode;
  }

  public String getMessage() {
    return message;
  }
}
