/*
 * Declares scheduler binding ids as aliases of BindingIds.BindingKeys constants, and binds the
 * UpdateUseCase interface to the UpdateSchedulerUseCase instance obtained from the injector.
 */
package com.facebook.oxygen.appmanager.scheduler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase;

public abstract class SchedulerModule extends InjectionModule {

  public static final class SchedulerIds {

    public static final int schedulerContextId = BindingIds.BindingKeys.SCHEDULER_CONTEXT;
    public static final int jobServiceId = BindingIds.BindingKeys.JOB_SERVICE;
    public static final int preferencesId = BindingIds.BindingKeys.SCHEDULER_PREFERENCES;
    public static final int timestampId = BindingIds.BindingKeys.SCHEDULER_TIMESTAMPS;
    /**
     * SchedulerManager single binding ID
     */
    public static final int schedulerManagerId = BindingIds.BindingKeys.SCHEDULER_MANAGER;
    public static final int updateCheckId = BindingIds.BindingKeys.UPDATE_PERIODIC_CHECK;
  }

  /**
   * Fetches the use case from the injector and returns it typed as UpdateUseCase; the second
   * argument is ignored.
   */
  public static final UpdateUseCase createUpdateUseCase(InjectionContext injector, Object unused) {
    return provideUpdateUseCase(UpdateSchedulerUseCase.getInstance(injector));
  }

  /**
   * Returns its argument unchanged, only widening the static type.
   */
  static UpdateUseCase provideUpdateUseCase(UpdateSchedulerUseCase useCase) {
    return useCase;
  }
}
