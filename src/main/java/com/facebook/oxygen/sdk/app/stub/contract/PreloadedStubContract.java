package com.facebook.oxygen.sdk.app.stub.contract;

/**
 * How a preloaded stub app was asked to install its app, sent as the "method_type" extra.
 */
public class PreloadedStubContract {
  public enum MethodType {
    REINSTALL_NOTIFICATION,
    THIRD_PARTY_GATEWAY,
  }
}
