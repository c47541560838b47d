/*
 * Checks counter names against a path-like pattern of one or more slash-led segments; checkName
 * throws exactly where isValid returns false.
 */
package com.facebook.preloads.platform.common.counters.names;

import com.facebook.infer.annotation.Nullsafe;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

/**
 * Given a string, this class will determine if it is a valid Counter name or not.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class CounterNames {

    /**
     * Matches whole strings such as "/app/installs"; "app", "/" and "/a//b" fail because every
     * segment needs a leading slash and at least one allowed character.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("(/[a-zA-Z0-9-_.]+)+");
    public static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9-_.]");

    public static boolean isValid(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    public static String checkName(String name) {
        Preconditions.checkArgument(
                isValid(name),
                "Name should have this pattern: '%s' but was '%s'", "(/[a-zA-Z0-9-_.]+)+", String.valueOf(name));

        return name;
    }
}
