/*
 * Base for update stages that can hold an update back instead of passing it on. execute asks the
 * subclass's shouldEnqueue2 for a decision. If the decision is no, the update goes straight to the
 * next stage. If it is yes, the reason and message are recorded for this queue, and then one of
 * two things happens. When startActive is set or the snapshot's skip flag is on, the update is
 * flagged as skipped and moved on. Otherwise it stays in this stage's state and a retry alarm is
 * set through QueueStageRetryReceiver. The retry interval and the next retry time sit in shared
 * preferences under per-queue keys from RetryPrefKeys, so every waiting update of a queue shares
 * one schedule. startAllQueued and startQueuedRequest2 re-run the same decision for updates still
 * in this stage's state.
 */
package com.facebook.oxygen.appmanager.update.core.stage;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.stage.result.EnqueueResult;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Queue;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * A base type for all intermediate Stages of an update process which support
 * performance concurrency throttling.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class QueuedStage<T extends Enum<T>> extends Stage {
    private static final Class<?> TAG = QueuedStage.class;

    private final Provider<UpdateInfoStore> updateRegistry = InjectorRegistry.getLazy(
            BindingIds.BindingKeys.UPDATE_INFO_STORE);
    private Provider<AlarmManager> alarmManager;
    private Provider<Clock> clock2;
    private Provider<SharedPreferences> prefs;
    private Provider<ErrorLogger> errorReporter14;

    /**
     * Fixes this stage's UpdateState, since the constructor passes queue.getState() to Stage.
     */
    private final Queue queue;

    /**
     * Decides whether the update request should be queued.
     */
    protected abstract EnqueueResult<T> shouldEnqueue2(UpdateInfo updateInfo);

    public QueuedStage(
            Context context,
            Queue queue) {
        super(context, queue.getState());
        this.queue = queue;

        alarmManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.ALARM_MANAGER, context);
        clock2 = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID, context);
        errorReporter14 = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
        prefs = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
    }

    /**
     * The queue associated with this stage.
     */
    public final Queue getQueue() {
        return queue;
    }

    /**
     * Retry interval used when none is stored in the preferences.
     */
    public long getDefaultRetryInterval(TimeUnit units) {
        // Subclasses may override this. Example: with MILLISECONDS it returns 30 minutes, which is
        // 1,800,000.
        return units.convert(30 /*minutes*/, TimeUnit.MINUTES);
    }

    @Override
    protected final void execute(UpdateInfo updateInfo) {
        // A normal stage run never bypasses the queue check. Only callers of startQueuedRequest2
        // can pass startActive as true.
        enqueueIfNeeded(updateInfo, false/*startActive*/);
    }

    @SuppressLint("CatchGeneralException")
    protected final void enqueueIfNeeded(
            UpdateInfo updateInfo,
            boolean startActive) {
        final EnqueueResult<T> enqueueResult;
        try {
            enqueueResult = shouldEnqueue2(updateInfo);
        } catch (Exception ex) {
            DebugLogger.debug(
                    TAG,
                    ex,
                    "Failed running shouldEnqueue on stage",
                    getState().name());
            errorReporter14.get().logError(
                    "STAGE_SHOULD_ENQUEUE_FAILURE",
                    StringUtils.format(
                            "Failed running shouldEnqueue on stage %s",
                            getState().name()),
                    ex);
            return;
        }

        // A negative decision does not wait in the queue: the update goes straight to the
        // following stage.
        if (!enqueueResult.shouldEnqueue) {
            runNext(updateInfo);
            return;
        }

        final Queue queue = getQueue();
        // Stores the enum constant's name, or null when the subclass gave no reason.
        final String reason =
                enqueueResult.reason == null ?
                null : enqueueResult.reason.name();

        // Reason and message are written in both of the branches below, including when the update
        // is about to be skipped.
        updateInfo.newEditor()
                .setEnqueueReason(queue, reason)
                .setEnqueueDescr(queue, enqueueResult.message)
                .commit();

        if (startActive ||
                updateInfo
                        .getSnapshot()
                        .isShouldSkip(queue)) {
            // Flags the update as having passed this queue without waiting, then continues the
            // chain.
            updateInfo
                    .newEditor()
                    .setWasSkipped(queue, true)
                    .commit();
            runNext(updateInfo);
        } else {
            // The update keeps this stage's state. It advances only when a later
            // startQueuedRequest2 call finds shouldEnqueue2 false or startActive set.
            scheduleRetry();
            DebugLogger.verbose(
                    TAG,
                    "(%s) request postponed for %d: %s, %s",
                    getQueue().getTag(),
                    updateInfo.getUpdateId(),
                    enqueueResult.reason,
                    enqueueResult.message);
        }
    }

    /**
     * Schedules a retry alarm, keeping the stored retry time if it is still
     * ahead.
     */
    protected final synchronized void scheduleRetry() {
        // Synchronized on this stage instance so that the read, compare and write of the stored
        // time are not interleaved. Example: interval 1,800,000, stored time 0, now 1,000,000
        // gives 2,800,000. If the stored time were 5,000,000, it would be kept. Repeated
        // postponements therefore do not keep pushing the alarm later.
        long interval = getRetryInterval(TimeUnit.MILLISECONDS);
        long nextRetry = getNextRetryTime(TimeUnit.MILLISECONDS);
        long now = clock2.get().now();

        if (nextRetry <= now) {
            // no retry pending, schedule one after the retry interval
            nextRetry = now + interval;
        }

        PendingIntent retryIntent =
                QueueStageRetryReceiver.createRetryPendingIntent(context, getQueue());

        // RTC uses wall-clock time and does not wake the device. Because the pending intent is the
        // same for the queue, setting it again moves the existing alarm rather than adding a
        // second one.
        alarmManager.get().set(
                AlarmManager.RTC,
                nextRetry,
                retryIntent);

        // Persisting the chosen time lets the next call see a pending retry and keep it.
        saveNextRetryTime(nextRetry, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts a queued request for the update
     *
     * @param startActive whether to start the request without checking the queue
     */
    public final void startQueuedRequest2(UpdateInfo updateInfo, boolean startActive) {
        // Guards against updates that have already moved past this stage or into another one,
        // because Stage.run writes the current state before execute.
        if (updateInfo.getState() != getState()) {
            DebugLogger.debug(
                    TAG,
                    "startQueuedRequest(): Skipped. Update %d is not in %s state: \"%s\".",
                    updateInfo.getUpdateId(),
                    getState(),
                    updateInfo.getState());
            return;
        }

        enqueueIfNeeded(updateInfo, startActive);
    }

    /**
     * Starts all requests which are queued in the stage associated with this
     * queue.
     *
     * @param startActive whether requests should be started as active
     */
    public final void startAllQueued(boolean startActive) {
        UpdateState stage = getState();

        // Walks every stored update and picks those in this stage's state. startQueuedRequest2
        // then checks the state again itself.
        Iterator<UpdateInfo> it = updateRegistry.get().getAll().iterator();
        while (it.hasNext()) {
            UpdateInfo updateInfo = it.next();
            if (updateInfo.getState() == stage) {
                startQueuedRequest2(updateInfo, startActive);
            }
        }
    }

    /**
     * Retry interval if interrupted
     */
    public final long getRetryInterval(TimeUnit units) {
        // The preference is stored in milliseconds and converted to the requested unit. When it is
        // absent, getDefaultRetryInterval supplies the value.
        return units.convert(
                prefs.get().getLong(
                        RetryPrefKeys.getRetryIntervalKey(getQueue()),
                        getDefaultRetryInterval(TimeUnit.MILLISECONDS)),
                TimeUnit.MILLISECONDS);
    }

    /**
     * The stored time of the next scheduled retry, 0 if none is stored.
     */
    public final long getNextRetryTime(TimeUnit units) {
        // The default of 0 is never later than the clock, so scheduleRetry treats a missing value
        // as no retry pending.
        return units.convert(
                prefs.get().getLong(
                        RetryPrefKeys.getNextRetryTimestampKey(getQueue()),
                        0 /*default*/), TimeUnit.MILLISECONDS);
    }

    /**
     * Saves the next retry time.
     */
    @SuppressLint("CommitPrefEdits")
    protected void saveNextRetryTime(long time, TimeUnit units) {
        // Always stored in milliseconds whatever unit is passed. Example: time 30 with SECONDS
        // stores 30,000. commit writes synchronously before the method returns.
        prefs.get().edit()
                .putLong(
                        RetryPrefKeys.getNextRetryTimestampKey(getQueue()),
                        TimeUnit.MILLISECONDS.convert(time, units))
                .commit();
    }

    /**
     * Returns the stage that follows this one.
     */
    @Override
    protected abstract Stage getNextStage(UpdateInfo updateInfo);
}
