/*
 * Immutable value holder that groups a name, a download URL, an enabled flag, a list of
 * FirstPartyEntry items and a hash. The constructor stores each argument as given, without null
 * checks, and every field is public and final.
 */
package com.facebook.oxygen.appmanager.protocol.common;

import com.facebook.oxygen.appmanager.firstparty.config.model.FirstPartyEntry;
import com.google.common.collect.ImmutableList;

public class FirstPartyInfo
{
  public final String name;
  public final String downloadUrl;
  public final boolean enabled;
  public final ImmutableList<FirstPartyEntry> entries;
  public final String hash;

  public FirstPartyInfo(String name, String downloadUrl, boolean enabled, ImmutableList<FirstPartyEntry> entries, String hash)
  {
    this.name = name;
    this.downloadUrl = downloadUrl;
    this.enabled = enabled;
    this.entries = entries;
    this.hash = hash;
  }
}
