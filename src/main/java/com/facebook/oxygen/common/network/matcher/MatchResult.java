/*
 * Immutable outcome of an ExceptionMatcher match: a success flag plus an optional message, built
 * only through the three factory methods.
 */
package com.facebook.oxygen.common.network.matcher;

public class MatchResult {
    public final String errorMessage;
    public final boolean success;

    private MatchResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static MatchResult successResult() {
        return new MatchResult(true, null);
    }

    /**
     * The message may still be null if the message function returned null.
     */
    public static MatchResult successWithMessage(String message) {
        return new MatchResult(true, message);
    }

    public static MatchResult failureResult() {
        return new MatchResult(false, null);
    }
}
