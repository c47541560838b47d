package com.facebook.oxygen.sdk.app.stub.provider;

import android.net.Uri;

/**
 * The provider each stub app exposes under its own package name, which the app manager calls.
 */
public class StubProviderContract {
  /** For example, com.example.stub gives content://com.example.stub.provider. */
  public static Uri buildUri(String stubPackage) {
    return Uri.parse("content://" + stubPackage + ".provider");
  }
}
