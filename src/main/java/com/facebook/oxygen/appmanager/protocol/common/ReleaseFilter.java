/*
 * Describes one release filter: a package name, a list of named version-code conditions, a
 * signature, a hash and a comparison type. Filters are built only through static factories,
 * because the constructor is private. The two create overloads and newEqualsFilter fix the
 * comparison type, then fill in the mutable fields (targetSdk, preloaded, updated, factoryVersion)
 * after construction. newGreaterThanFilter is the only factory that takes revisionCode, inverted,
 * strict and minSdk from its arguments. Any field a factory does not set stays at its Java default
 * of 0 or false.
 */
package com.facebook.oxygen.appmanager.protocol.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class ReleaseFilter
{
  private final ImmutableList<Condition> conditions;
  private final String hash;
  private final boolean inverted;
  private final int minSdk;
  private final String name;
  private final String signature;
  private final boolean strict;
  private final int versionCode;
  private final int revisionCode;
  private final FilterType type;
  /**
   * Not final: the create and newEqualsFilter factories assign it after the constructor returns,
   * and newGreaterThanFilter leaves it at 0.
   */
  private int targetSdk;
  private boolean preloaded;
  private boolean updated;
  private int factoryVersion;

  private ReleaseFilter(FilterType type, String name, ImmutableList<Condition> conditions, String signature, String hash, int versionCode, int revisionCode, boolean inverted, boolean strict, int minSdk)
  {
    this.type = type;
    // The name is the one argument rejected when null, with a NullPointerException, so no filter
    // exists without a name; conditions, signature and hash may be null.
    this.name = Preconditions.checkNotNull(name);
    this.conditions = conditions;
    this.signature = signature;
    this.versionCode = versionCode;
	this.revisionCode = revisionCode;
    this.hash = hash;
    this.inverted = inverted;
    this.strict = strict;
    this.minSdk = minSdk;
  }

  public String getName()
  {
    return this.name;
  }

  public ImmutableList<Condition> getConditions()
  {
    return this.conditions;
  }

  public int getRevisionCode()
  {
	return revisionCode;
  }

  public int getVersionCode()
  {
    return this.versionCode;
  }

  public boolean getInverted()
  {
    return this.inverted;
  }

  public boolean getStrict()
  {
    return this.strict;
  }

  public String getSignature()
  {
    return this.signature;
  }

  public String getHash()
  {
    return this.hash;
  }

  public FilterType getType()
  {
    return this.type;
  }

  public int getMinSdk()
  {
    return this.minSdk;
  }

  public int getTargetSdk()
  {
    return this.targetSdk;
  }

  public boolean isPreloaded()
  {
    return this.preloaded;
  }

  public boolean isUpdated()
  {
    return this.updated;
  }

  public int getFactoryVersion()
  {
    return this.factoryVersion;
  }

  /**
   * A greater-than filter for an installed package; the hash slot carries its rollout token.
   */
  public static ReleaseFilter create(String name, ImmutableList<Condition> conditions, String signature, String rolloutToken, int targetSdk, int versionCode, boolean preloaded, boolean updated, int factoryVersion)
  {
    ReleaseFilter filter = new ReleaseFilter(FilterType.GreaterThanVersionCode, name, conditions, signature, rolloutToken, versionCode, 0, false, false, 0);
    filter.targetSdk = targetSdk;
    filter.preloaded = preloaded;
    filter.updated = updated;
    filter.factoryVersion = factoryVersion;
    return filter;
  }

  /**
   * Shorter overload for a package that is neither preloaded nor updated; the factory version is
   * 0.
   */
  public static ReleaseFilter create(String name, ImmutableList<Condition> conditions, String signature, String rolloutToken, int targetSdk, int versionCode)
  {
    return create(name, conditions, signature, rolloutToken, targetSdk, versionCode, false, false, 0);
  }

  /**
   * Unlike the other factories, this one takes revision code, inverted, strict and minimum SDK
   * from the caller. In exchange, targetSdk, preloaded, updated and factoryVersion keep their
   * defaults of 0 and false.
   */
  public static ReleaseFilter newGreaterThanFilter(String name, ImmutableList<Condition> conditions, String signature, String hash, int versionCode, int revisionCode, boolean inverted, boolean strict, int minSdk)
  {
    return new ReleaseFilter(FilterType.GreaterThanVersionCode, name, conditions, signature, hash, versionCode, revisionCode, inverted, strict, minSdk);
  }

  /**
   * Builds an exact-version filter. Like create, it zeroes revision code and minimum SDK and
   * clears inverted and strict, but among the mutable fields it sets only targetSdk.
   */
  public static ReleaseFilter newEqualsFilter(String name, ImmutableList<Condition> conditions, String signature, String hash, int targetSdk, int versionCode) {
    ReleaseFilter filter = new ReleaseFilter(FilterType.EqualsVersionCode, name, conditions, signature, hash, versionCode, 0, false, false, 0);
    filter.targetSdk = targetSdk;
    return filter;
  }

  /**
   * One named condition paired with a version code; both public fields are set once.
   */
  public static class Condition
  {
    public final String name;
    public final int versionCode;

    public Condition(String name, int versionCode)
    {
      this.name = name;
      this.versionCode = versionCode;
    }
  }

  /**
   * Comparison a filter applies to version codes. Each constant carries a lowercase string in its
   * own name field; for example, EqualsVersionCode carries "equals".
   */
  public static enum FilterType
  {
    GreaterThanVersionCode    ("greater_than"),
    EqualsVersionCode         ("equals");

    public final String name;

    private FilterType(String name)
    {
      this.name = name;
    }
  }
}
