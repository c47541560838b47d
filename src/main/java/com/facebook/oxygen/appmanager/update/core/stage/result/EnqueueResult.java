/*
 * Carries a queued stage's decision on whether to hold an update back. skipped() means pass it on
 * and carries no reason or message. enqueued() means hold it, with an enum reason whose name
 * QueuedStage stores and an optional message.
 */
package com.facebook.oxygen.appmanager.update.core.stage.result;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Describes whether an update request should be queued, and why.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EnqueueResult<T extends Enum<T>> {
    public final boolean shouldEnqueue;
    public final T reason;
    public final String message;

    private EnqueueResult(
            boolean shouldEnqueue,
            T reason,
            String message) {
        this.shouldEnqueue = shouldEnqueue;
        this.reason = reason;
        this.message = message;
    }

    /**
     * Both reason and message are null, and QueuedStage reads neither when shouldEnqueue is false.
     */
    public static <T extends Enum<T>> EnqueueResult<T> skipped() {
        return new EnqueueResult<T>(
                false, /*shouldEnqueue*/
                null,  /*reason*/
                null); /*message*/
    }

    public static <T extends Enum<T>> EnqueueResult<T> enqueued(T reason) {
        // The message is null, and QueuedStage stores it as given.
        return enqueued(reason, null);
    }

    public static <T extends Enum<T>> EnqueueResult<T> enqueued(T reason, String message) {
        return new EnqueueResult<T>(
                true, /*shouldEnqueue*/
                reason,
                message);
    }
}
