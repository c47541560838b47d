/*
 * Pairs an attribution category with a count as a value whose equality and hash use only the
 * category id and the count, so entries holding different category objects with the same id
 * compare equal.
 */
package com.facebook.preloads.platform.support.http.attribution.dump;

import com.google.common.base.Objects;

import com.facebook.preloads.platform.support.http.attribution.AttributionCategory;

public class AttributionEntry {
    public final AttributionCategory category;
    public final int count;

    public AttributionEntry(AttributionCategory category, int count) {
        this.category = category;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a base-class
        // instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AttributionEntry entry = (AttributionEntry) o;
        if (this.count == entry.count && this.category.getId() == entry.category.getId()) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal entries in the same hash
        // bucket.
        return Objects.hashCode(Integer.valueOf(this.category.getId()), Integer.valueOf(this.count));
    }
}
