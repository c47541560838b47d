/*
 * Creates FlowParams from a Parcel and sizes FlowParams arrays for Android's Parcelable machinery.
 */
package com.facebook.oxygen.appmanager.ui.landing.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Declared with the raw Creator type, while its overrides return FlowParams.
 */
class FlowParamsCreator implements Parcelable.Creator {
  @Override
  public FlowParams createFromParcel(Parcel parcel) {
    return read(parcel);
  }

  @Override
  public FlowParams[] newArray(int size) {
    return createArray(size);
  }

  public FlowParams read(Parcel parcel) {
    return new FlowParams(parcel);
  }

  /**
   * The returned array holds only nulls; the caller fills it.
   */
  public FlowParams[] createArray(int size) {
    return new FlowParams[size];
  }
}
