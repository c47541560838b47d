package com.facebook.oxygen.appmanager.scheduler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.Injector;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;

public abstract class SchedulerModule extends InjectionModule {

  public static final class SchedulerIds {

    public static final int schedulerContextId = BindingIds.Keys.SCHEDULER_CONTEXT;
    public static final int jobServiceId = BindingIds.Keys.JOB_SERVICE;
    public static final int preferencesId = BindingIds.Keys.SCHEDULER_PREFERENCES;
    public static final int timestampId = BindingIds.Keys.SCHEDULER_TIMESTAMPS;
    /**
     * SchedulerManager single binding ID
     */
    public static final int schedulerManagerId = BindingIds.Keys.SCHEDULER_MANAGER;
    public static final int updateCheckId = BindingIds.Keys.UPDATE_PERIODIC_CHECK;
  }

  /**
   * Binds UpdateUseCase to the UpdateSchedulerUseCase returned by getInstance; the second argument
   * is ignored.
   */
  public static final UpdateUseCase createUpdateUseCase(Injector injector, Object unused) {
    return provideUpdateUseCase(UpdateSchedulerUseCase.getInstance(injector));
  }

  /**
   * An identity binding: whatever this returns is what gets injected wherever UpdateUseCase is
   * requested.
   */
  static UpdateUseCase provideUpdateUseCase(UpdateSchedulerUseCase useCase) {
    return useCase;
  }
}
