/*
 * Orders reflected fields by name, so loops over getDeclaredFields, whose order is not fixed, run
 * in a stable order.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Comparator for sorting fields based on their names
 */
class FieldNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: anything other than a Field fails here with ClassCastException.
        return compareFieldNames((Field) o1, (Field) o2);
    }

    public int compareFieldNames(Field f1, Field f2) {
        return f1.getName().compareTo(f2.getName());
    }
}
