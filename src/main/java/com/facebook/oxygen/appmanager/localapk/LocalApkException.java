/*
 * Checked exception carrying the name of the package it concerns, returned by getPackageName.
 */
package com.facebook.oxygen.appmanager.localapk;

public class LocalApkException extends Exception {
  String mPackageName;

  public LocalApkException(String packageName) {
    mPackageName = packageName;
  }

  public String getPackageName() {
    return mPackageName;
  }
}
