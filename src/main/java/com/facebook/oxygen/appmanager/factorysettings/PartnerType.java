package com.facebook.oxygen.appmanager.factorysettings;

/** Enumeration of possible types of partners */
public enum PartnerType {
  /** Original equipment manufacturers */
  OEM,
  /** Carriers/operators */
  OPERATOR,
}
