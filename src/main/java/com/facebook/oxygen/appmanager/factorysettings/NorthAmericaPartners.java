/*
 * Collects the normalized ids of every PartnerId whose region is NA, once at class initialization,
 * into a set that callers can check for membership.
 */
package com.facebook.oxygen.appmanager.factorysettings;

import com.facebook.infer.annotation.Nullsafe;

import java.util.HashSet;
import java.util.Set;

/** Operator partner ids for North America region */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class NorthAmericaPartners {
  public static final Set<String> northAmericaIds = buildNorthAmericaIds();

  private static Set<String> buildNorthAmericaIds() {
    Set<String> partnerIds = new HashSet<>();
    for (PartnerId partnerId : PartnerId.values()) {
      // Entries built without a region default to UNKNOWN and are never added.
      if (partnerId.getOperatorRegion() == OperatorRegion.NA) {
        partnerIds.add(partnerId.getId());
      }
    }
    return partnerIds;
  }
}
