/*
 * Runs as a scheduled job that reads a package name and a QE string from the job extras and passes
 * them to the install notification manager, which posts the notification. onCreate builds the
 * injection context that startWork later uses to look up the manager, so onCreate has to run
 * before any job starts. All the work happens synchronously inside startWork.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.PersistableBundle;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.service.OxpJobService;

/**
 * Posts an install notification for the package and QE passed in the job extras.
 */
public class InstallNotificationJobSchedulerService extends OxpJobService {

    private InjectionContext injector;

    private static final void initInjector(Context context, InstallNotificationJobSchedulerService service) {
        injectMembers(ServiceLocator.get(context), service);
    }

    public static final void injectMembers(InjectionContext parentInjector,
                                           InstallNotificationJobSchedulerService service) {
        service.injector = new InjectionContext(1, parentInjector);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initInjector(this, this);
    }

    @Override
    public boolean startWork(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        // A missing extra makes getString return null, and that null is passed on unchanged to
        // postNotification.
        final String packageName = extras.getString("notification_extra_package_name");
        final String qe = extras.getString("notification_extra_qe");
        ((InstallNotificationManager) ServiceLocator.getInstance(0, NotificationModule.NotificationResources.installNotificationManagerId, injector)).postNotification(packageName, qe);

        // return false: nothing is left to be done asynchronously
        return false;
    }

    @Override
    public boolean stopWork(JobParameters params) {
        // return false: the job is not rescheduled
        return false;
    }
}
