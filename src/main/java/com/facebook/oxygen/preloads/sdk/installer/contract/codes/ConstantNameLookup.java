package com.facebook.oxygen.preloads.sdk.installer.contract.codes;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Helper methods for returning the string variable name for numeric constants. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ConstantNameLookup {
    /** find the constant's name, given its value, whose name starts with the given prefix. */
    public static String findConstantName(
            Class<?> constantsClass, String prefix, int value, String defaultValue) {
        // The value is boxed once so equals can compare it with the Integer that Field.get returns
        // for an int field.
        Integer filter = value;
        for (Field field : constantsClass.getDeclaredFields()) {
            try {
                //noinspection ConstantConditions
                if ((field.getType() == int.class)
                        && Modifier.isStatic(field.getModifiers())
                        && field.getName().startsWith(prefix)
                        && filter.equals(field.get(null))) {
                    // The first match wins, and getDeclaredFields has no set order, so constants
                    // sharing a value may resolve to either name.
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // swallow
            }
        }
        return defaultValue;
    }
}
