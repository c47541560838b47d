// Stand-in for the maker's crudolib library: a request for experiment overrides.
package com.facebook.crudolib.qe.network;

import java.util.Map;

import javax.annotation.Nullable;

/** Asks to override (or reset) an experiment to a group and that group's parameters. */
public class QeOverrideRequest {

  @Nullable public String experimentName;
  @Nullable public Object experimentInfo;
  @Nullable public String groupName;
  public boolean isReset;
  public boolean isOverride;
  @Nullable public Map<String, String> params;
}
