// Stand-in for the maker's experiments (QE) library: where an experiment value comes from.
package com.facebook.qe.api.manager;

/** Whose value to read: the server's assignment, a local override, or the one in effect. */
public enum Authority {
  ASSIGNED,
  OVERRIDE,
  EFFECTIVE
}
