/*
 * Lookup table from each EntryType's ordinal to a case number: 1 for Status, 2 for Separator and 3
 * for Result. It is sized to the enum's current number of constants.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

class EntryTypeSwitchMap {
  static final int[] $SwitchMap$com$facebook$oxygen$appmanager$deviceinfo$DeviceInfoActivity$EntryType;

  static {
    $SwitchMap$com$facebook$oxygen$appmanager$deviceinfo$DeviceInfoActivity$EntryType = new int[DeviceInfoActivity.EntryType.values().length];
    // Each assignment is guarded on its own, so a constant missing at run time leaves its slot at
    // 0 without breaking the others.
    try {
      $SwitchMap$com$facebook$oxygen$appmanager$deviceinfo$DeviceInfoActivity$EntryType[DeviceInfoActivity.EntryType.Status.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$facebook$oxygen$appmanager$deviceinfo$DeviceInfoActivity$EntryType[DeviceInfoActivity.EntryType.Separator.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$facebook$oxygen$appmanager$deviceinfo$DeviceInfoActivity$EntryType[DeviceInfoActivity.EntryType.Result.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
