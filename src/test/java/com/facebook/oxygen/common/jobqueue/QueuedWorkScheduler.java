package com.facebook.oxygen.common.jobqueue;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's JobScheduler, keeping the work items it is handed (Robolectric's drops them) so a
 * test or the start can hand them to the job's service as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
  public static final List<JobWorkItem> work = new ArrayList<>();
  private static final Map<JobWorkItem, JobInfo> jobs = new IdentityHashMap<>();

  @Implementation
  @Override
  public int enqueue(JobInfo job, JobWorkItem item) {
    synchronized (work) {
      work.add(item);
      jobs.put(item, job);
    }
    return super.enqueue(job, item);
  }

  /** Hands every kept item to its job's service, including work queued while they run. */
  public static void runAll() throws Exception {
    Map<String, Service> services = new HashMap<>();
    while (true) {
      JobWorkItem item;
      JobInfo job;
      synchronized (work) {
        if (work.isEmpty()) {
          return;
        }
        item = work.remove(0);
        job = jobs.remove(item);
      }
      String name = job.getService().getClassName();
      if (!services.containsKey(name)) {
        services.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
      }
      Service service = services.get(name);
      Intent intent = item.getIntent();
      // On a worker thread, as the system runs a JobIntentService's work.
      offMainThread(() -> onHandleWork(service.getClass()).invoke(service, intent));
    }
  }

  /**
   * Runs work on a worker thread while the main looper keeps turning, and the queued work too while
   * the worker waits (as on it); rethrows its failure.
   */
  public static <T> T offMainThread(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(work);
    Thread worker = new Thread(task);
    worker.start();
    while (worker.isAlive()) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      worker.join(50);
      if (worker.getState() == Thread.State.WAITING) {
        runAll();
      }
    }
    try {
      return task.get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  private static Method onHandleWork(Class<?> type) throws NoSuchMethodException {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Method method = c.getDeclaredMethod("onHandleWork", Intent.class);
        method.setAccessible(true);
        return method;
      } catch (NoSuchMethodException e) {
        // Declared further up.
      }
    }
    throw new NoSuchMethodException(type + ".onHandleWork");
  }
}
