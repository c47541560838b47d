/*
 * Names the source of a TOS acceptance; TosManager passes each constant's string to the
 * restricted-mode exit and to analytics logging.
 */
package com.facebook.oxygen.appmanager.firstparty.tos;

/** A Subsystem ID for TosManager. */
public enum TosSubsystem {
  FIRSTPARTY_ACTIVE("firstparty.tos.active"),

  FIRSTPARTY_PASSIVE("firstparty.tos.passive"),

  MSITE_TOS("msitetos"),

  EARLY_TOS("earlytos"),

  STUBS("stubs");

  private final String mName;

  TosSubsystem(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }
}
