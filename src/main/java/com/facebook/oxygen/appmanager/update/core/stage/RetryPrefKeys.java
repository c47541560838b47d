/*
 * Builds the shared-preference keys under which QueuedStage keeps each queue's retry interval and
 * next retry time. Each key is RETRY_PREFIX followed by the queue tag, a slash and the setting
 * name; a queue tagged "x" gets "/oxygen/app_manager/x/retry_interval".
 */
package com.facebook.oxygen.appmanager.update.core.stage;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Queue;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * Preference keys for the retry parameters of queued update requests.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class RetryPrefKeys {
    public static String getRetryIntervalKey(Queue queue) {
        return buildKey(queue, "retry_interval");
    }

    public static String getNextRetryTimestampKey(Queue queue) {
        return buildKey(queue, "next_retry_timestamp");
    }

    private static String buildKey(Queue queue, String key) {
        return getQueuePrefix(queue) + key;
    }

    private static String getQueuePrefix(Queue queue) {
        // Including the tag keeps the keys of different queues apart, so each queue has its own
        // retry schedule.
        return StringUtils.format("%s%s/", RETRY_PREFIX, queue.getTag());
    }

    private static final String RETRY_PREFIX = "/oxygen/app_manager/";
}
