/*
 * Holds one string that reads "default" unless the one-argument constructor replaces it, with null
 * included as a possible replacement.
 */
package com.facebook.oxygen.appmanager.protocol.common;

public class StringHolder
{
  private String value = "default";

  public StringHolder()
  {
  }

  public StringHolder(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return this.value;
  }
}
