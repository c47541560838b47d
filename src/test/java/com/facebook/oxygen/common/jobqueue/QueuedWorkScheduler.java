package com.facebook.oxygen.common.jobqueue;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's JobScheduler, keeping the work items it is handed (Robolectric's drops them) so a
 * test can hand them to the job's service as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
  public static final List<JobWorkItem> work = new ArrayList<>();

  @Implementation
  @Override
  public int enqueue(JobInfo job, JobWorkItem item) {
    work.add(item);
    return super.enqueue(job, item);
  }

  /** Hands every kept work item to JobQueueService, including work queued while they run. */
  public static void runAll() {
    JobQueueService service = Robolectric.setupService(JobQueueService.class);
    while (!work.isEmpty()) {
      service.onHandleWork(work.remove(0).getIntent());
    }
  }
}
