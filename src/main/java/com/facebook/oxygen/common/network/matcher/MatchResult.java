package com.facebook.oxygen.common.network.matcher;

/**
 * errorMessage is null for failures and for plain successes; only successWithMessage can set it.
 */
public class MatchResult {
    public final String errorMessage;
    public final boolean success;

    private MatchResult(boolean z, String str) {
        this.success = z;
        this.errorMessage = str;
    }

    public static MatchResult successResult() {
        return new MatchResult(true, null);
    }

    public static MatchResult successWithMessage(String str) {
        return new MatchResult(true, str);
    }

    public static MatchResult failureResult() {
        return new MatchResult(false, null);
    }
}
