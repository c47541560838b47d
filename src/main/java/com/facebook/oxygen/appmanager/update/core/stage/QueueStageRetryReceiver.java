/*
 * Builds and handles the alarm broadcast that resumes the postponed requests of one queue stage.
 * createRetryPendingIntent puts the queue's integer into an extra and also uses it as the request
 * code, so each queue has its own broadcast. When that broadcast arrives, handleIntent turns the
 * integer back into a queue, logs a warning and stops if it does not map to one, and otherwise
 * asks the update client to retry every request queued for that queue. The error logger provider
 * is set only in prepare, and handleIntent reads it through checkNotNull.
 */
package com.facebook.oxygen.appmanager.update.core.stage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Retries the requests postponed in a queue stage.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class QueueStageRetryReceiver extends StaticBroadcastReceiver {
    private static final Class<?> TAG = QueueStageRetryReceiver.class;

    /**
     * Resolved without a context. The client is only fetched once a valid queue has been decoded.
     */
    private final Provider<UpdateServiceClient> queueStageManager = InjectorRegistry.getLazy(
            BindingIds.BindingKeys.UPDATE_MANAGER2);
    /**
     * Null until prepare runs; the invalid-queue path in handleIntent wraps it in checkNotNull.
     */
    private Provider<ErrorLogger> errorReporter15;

    /**
     * Create a new PendingIntent for re-trying
     */
    public static PendingIntent createRetryPendingIntent(
            Context context,
            UpdateInfoContract.Queue queue) {
        Intent intent = new Intent(context, QueueStageRetryReceiver.class);
        intent.setAction(ACTION);
        // The handler reads this extra back with -1 as its default, so an intent that lacks it
        // still goes through fromIntSafe.
        intent.putExtra("queue_type", queue.asInt());
        return SecurePendingIntent.newBuilder()
                .setIntent(intent, context.getClassLoader())
                .getBroadcast(context, queue.asInt(), 0);
    }

    @Override protected void prepare(Context context) {
        errorReporter15 = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
    }

    @Override
    protected ImmutableSet<String> declareActions(ActionsBuilder actionsBuilder) {
        // Only ACTION is declared, the same string createRetryPendingIntent sets on its intent.
        return actionsBuilder.addAction(ACTION).build();
    }

    @Override protected void handleIntent(Intent intent) {
        DebugLogger.debug(TAG, "Executing scheduled queue stage retry:");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            DebugLogger.debug(TAG, "no intent extras");
            return;
        }

        int queueInt = extras.getInt("queue_type", -1);
        // The safe lookup returns absent instead of throwing, so a stale or malformed extra ends
        // in a logged warning rather than a crash.
        Optional<UpdateInfoContract.Queue> queue = UpdateInfoContract.Queue.fromIntSafe(queueInt);
        if (!queue.isPresent()) {
            DebugLogger.debug(TAG, "Invalid queue type: %d", queueInt);
            Preconditions.checkNotNull(errorReporter15).get()
                    .logWarning(
                            "STAGE_INVALID_QUEUE_TYPE",
                            StringUtils.format("Invalid queue type: %d", queueInt));
            return;
        }

        DebugLogger.debug(TAG, "startAllQueuedRequests: %s", queue.get().getTag());
        // The second argument is passed as false on every alarm-driven retry.
        queueStageManager.get().retryAllQueuedRequests(queue.get(), false);
    }

    /**
     * Shared by createRetryPendingIntent and declareActions, so the intent the alarm sends and the
     * action the receiver accepts stay identical.
     */
    private static final String ACTION =
            "com.facebook.appmanager.stage.queue.retry";
}
