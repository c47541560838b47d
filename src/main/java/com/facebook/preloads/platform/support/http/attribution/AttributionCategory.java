/*
 * Describes a data attribution category by numeric id and display name.
 */
package com.facebook.preloads.platform.support.http.attribution;

public interface AttributionCategory {
    int getId();

    String getName();
}
