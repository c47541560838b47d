package com.facebook.oxygen.appmanager.factorysettings;

import com.facebook.infer.annotation.Nullsafe;

/** Enumeration of regions a operator is associated with */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum OperatorRegion {
  /** North America */
  NA,
  /** Latin America */
  LATAM,
  /** Europe/Middle East/Africa */
  EMEA,
  /** Asia-Pacific */
  APAC,
  /** Operator region is not known */
  UNKNOWN,
}
