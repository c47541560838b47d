/*
 * Callback interface whose single method receives one String result.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

public interface PhoenixCallback {
  void onResult(String str);
}
