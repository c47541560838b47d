/*
 * Parcelable.Creator for AppDetails that rebuilds one from a Parcel through AppDetails(Parcel) and
 * creates typed arrays.
 */
package com.facebook.oxygen.appmanager.ui.installer.details;

import android.os.Parcel;
import android.os.Parcelable;

class AppDetailsCreator implements Parcelable.Creator<AppDetails> {
  AppDetailsCreator() {}

  @Override
  public AppDetails createFromParcel(Parcel source) {
    return new AppDetails(source);
  }

  @Override
  public AppDetails[] newArray(int size) {
    // Returns an array of the requested size with every element null.
    return new AppDetails[size];
  }
}
