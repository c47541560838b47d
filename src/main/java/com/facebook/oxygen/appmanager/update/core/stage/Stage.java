/*
 * Base for the steps of an update flow. run skips updates that are already final. Otherwise it
 * writes this stage's state and the clock time to the update, then calls the subclass's execute,
 * turning any exception into a logged error and markFailed. runNext asks getNextStage for the
 * successor and calls its run, so stages chain through nested calls until a successor is null.
 * markFailed and markComplete hand the update to the flow dispatcher.
 */
package com.facebook.oxygen.appmanager.update.core.stage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateFlowDispatcher;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * A base type for all stages of an update process.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class Stage {
    private static final Class<?> TAG = Stage.class;

    private Provider<Clock> clock;
    private Provider<ErrorLogger> errorReporter;
    private final Provider<UpdateFlowDispatcher> stateTracker = InjectorRegistry.getLazy(
            BindingIds.BindingKeys.UPDATE_FLOW_DISPATCHER);

    protected final Context context;
    /**
     * Written onto the update by run; QueuedStage compares an update's stored state against it
     * before resuming.
     */
    protected final UpdateState state;

    public Stage(Context context, UpdateState state) {
        this.context = context;
        this.state = state;

        clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID, context);
        errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
    }

    /**
     * The UpdateState represented by this Stage.
     */
    public final UpdateState getState() {
        return state;
    }

    /**
     * Kicks off the logic of this stage.
     */
    protected abstract void execute(UpdateInfo updateInfo);

    /**
     * Returns the next stage.
     */
    protected abstract Stage getNextStage(UpdateInfo updateInfo);

    /**
     * Core execution logic for a stage and any of its super types.
     */
    @SuppressLint("CatchGeneralException")
    public final void run(UpdateInfo updateInfo) {
        DebugLogger.debug(TAG, "run %s: %s", getState().name(), updateInfo);
        // Keeps a finished update from being reopened: its state is not overwritten and execute
        // never runs.
        if (updateInfo.isFinal()) {
            DebugLogger.debug(
                    TAG,
                    "Skipped. Update %d is already in final state \"%s\".",
                    updateInfo.getUpdateId(),
                    updateInfo.getState());
            return;
        }

        // State and timestamp are committed before execute, so an update postponed inside execute
        // is already recorded as sitting in this stage.
        updateInfo.newEditor()
                .setStateAndTs(getState(), clock.get().now())
                .commit();
        try {
            // Any exception thrown here fails the whole update through markFailed instead of
            // reaching the caller.
            execute(updateInfo);
        } catch (Exception ex) {
            String errorMessage = StringUtils.format(
                    "Failed running stage %s (flow=%s)",
                    getState().name(),
                    updateInfo.getFlow());

            DebugLogger.debug(TAG, ex, errorMessage);
            errorReporter.get()
                    .logError("STAGE_RUN_FAILURE",
                      errorMessage,
                      ex);

            markFailed(updateInfo, "STAGE_RUN_FAILURE", errorMessage);
        }
    }

    @SuppressLint("CatchGeneralException")
    public final void runNext(UpdateInfo updateInfo) {
        final Stage nextStage;
        try {
            // An exception while choosing the successor is logged and fails the update, just as an
            // execute failure does in run.
            nextStage = getNextStage(updateInfo);
        } catch (Exception ex) {
            String errorMessage = StringUtils.format(
                    "Failed getting %s next stage",
                    getState().name());

            DebugLogger.debug(TAG, ex, errorMessage);
            errorReporter.get()
                    .logError("STAGE_GET_NEXT_STAGE_FAILURE",
                      errorMessage,
                      ex);

            markFailed(updateInfo, "STAGE_GET_NEXT_STAGE_FAILURE", errorMessage);
            return;
        }

        // A null successor just ends the chain; runNext does not call markComplete.
        if (nextStage == null) {
            return;
        }

        nextStage.run(updateInfo);
    }

    /**
     * Marks an update as failed.
     */
    public final void markFailed(
            UpdateInfo updateInfo,
            String errorStatusCode,
            String errorStatusMessage) {
        // Failure is passed to the dispatcher along with a status code and message, such as
        // STAGE_RUN_FAILURE from run.
        stateTracker.get().dispatchUpdateWithStatus(
                updateInfo,
                errorStatusCode,
                errorStatusMessage);
    }

    /**
     * Marks an update as complete.
     */
    public final void markComplete(UpdateInfo updateInfo) {
        stateTracker.get().dispatchUpdate(updateInfo);
    }
}
