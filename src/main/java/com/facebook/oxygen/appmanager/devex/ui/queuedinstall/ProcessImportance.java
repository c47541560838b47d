/*
 * Maps process importance numbers to names taken by reflection from the RunningAppProcessInfo
 * constants. The names are collected once, when the class is initialized, into static immutable
 * maps. getThresholds returns the importance values. describeImportance labels any number by the
 * smallest named threshold at or above it.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.app.ActivityManager;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Class for working with importance entries from the process list.
 */
public class ProcessImportance {
    /**
     * Human readable names for the importance breakpoints. The key is the numeric value.
     */
    private static ImmutableMap<Integer, String> importanceNames =
            ImmutableMap.copyOf(importanceConstants());

    /**
     * Human readable names for the reasons
     */
    private static ImmutableMap<Integer, String> reasonNames =
            ImmutableMap.copyOf(reasonConstants());

    /**
     * This injection factory ignores both arguments. Each call returns a new instance, but all
     * instances share the static maps.
     */
    public static final ProcessImportance create(InjectionContext unused, Object owner) {
        return new ProcessImportance();
    }

    private static Map<Integer, String> collectConstants(String prefix) {
        Map<Integer, String> result = Maps.newHashMap();
        // Only fields declared on RunningAppProcessInfo itself are scanned. The prefix is stripped
        // and the rest is lowercased, so IMPORTANCE_FOREGROUND becomes "foreground".
        for (Field field : ActivityManager.RunningAppProcessInfo.class.getDeclaredFields()) {
            if (field.getName().startsWith(prefix)) {
                String name = field.getName()
                        .substring(prefix.length())
                        .toLowerCase(Locale.US);

                try {
                    // The null receiver reads a static field, and the int value comes back boxed
                    // as Integer. When two constants share a value, the later put wins, and the
                    // field order is unspecified.
                    result.put((Integer) field.get(null), name);
                } catch (IllegalAccessException e) {
                    // Should never happen.
                }
            }
        }
        return result;
    }

    public static Map<Integer, String> importanceConstants() {
        return collectConstants("IMPORTANCE_");
    }

    public static Map<Integer, String> reasonConstants() {
        return collectConstants("REASON_");
    }

    public ImmutableList<Integer> getThresholds() {
        return ImmutableList.copyOf(importanceNames.keySet());
    }

    /**
     * Gets a human readable description for an importance score.
     */
    public String describeImportance(int importance) {
        // Integer.MAX_VALUE marks "no threshold found yet". The loop keeps the smallest threshold
        // that is at least the importance.
        int key = Integer.MAX_VALUE;
        for (Map.Entry<Integer, String> entry : importanceNames.entrySet()) {
            int threshold = entry.getKey();
            // For example, with thresholds 100 and 200, importance 150 keeps 200 and importance
            // 100 keeps 100.
            if ((threshold >= importance) && (threshold < key)) {
                key = threshold;
            }
        }

        String key_name = importanceNames.get(key);
        // No threshold is at or above the importance, so the sentinel has no name, and the result
        // is for example "unknown (5000)".
        if (key_name == null) {
            return StringUtils.format("unknown (%d)", importance);
        } else if (key == importance) {
            return StringUtils.format("%s (%d)", key_name, importance);
        } else {
            return StringUtils.format("%s (%d/%d)", key_name, importance, key);
        }
    }
}
