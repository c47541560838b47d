/*
 * Maps blacklist reasons to stable integer ids for storage. getReasonById scans every constant and
 * returns UNKNOWN for any id that matches none, such as 7.
 */
package com.facebook.oxygen.appmanager.update.blacklist.info;

public enum BlacklistReason {

  UNKNOWN (0),
  DOWNGRADE (1);

  private final int id;
  BlacklistReason(int id) { this.id = id; }
  public int getId() { return id; }

  public static BlacklistReason getReasonById(int id) {
    for (BlacklistReason reason : BlacklistReason.class.getEnumConstants()) {
      if (reason.id == id) {
        return reason;
      }
    }

    return BlacklistReason.UNKNOWN;
  }
}
