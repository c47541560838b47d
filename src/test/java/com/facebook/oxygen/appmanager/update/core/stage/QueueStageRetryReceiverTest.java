/*
 * Sends the retry PendingIntent for the DELETE queue and checks that one retry_all_queued_requests
 * work item for that queue is enqueued. It then broadcasts the same action with a queue_type of 7
 * and checks that nothing is enqueued. The main looper is idled after each send so the receiver
 * runs before the checks.
 */
package com.facebook.oxygen.appmanager.update.core.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Queue;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/** A queue's retry alarm asks UpdateService to retry every request the queue postponed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class QueueStageRetryReceiverTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Cleared so the size checks count only what this test's broadcasts enqueue.
    QueuedWorkScheduler.work.clear();
  }

  @Test
  public void theRetryAlarmQueuesARetryOfItsQueueAndAnUnknownQueueIsDropped() throws Exception {
    QueueStageRetryReceiver.createRetryPendingIntent(app, Queue.DELETE).send();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, QueuedWorkScheduler.work.size());
    // Removing the item empties the list again for the isEmpty check below.
    Intent work = QueuedWorkScheduler.work.remove(0).getIntent();
    assertEquals("retry_all_queued_requests", work.getAction());
    // The default of -1 makes a missing extra fail the assert.
    assertEquals(Queue.DELETE.asInt(), work.getIntExtra("queue", -1));

    // setPackage keeps the broadcast inside this app.
    app.sendBroadcast(new Intent("com.facebook.appmanager.stage.queue.retry")
        .setPackage(app.getPackageName()).putExtra("queue_type", 7));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(QueuedWorkScheduler.work.isEmpty());
  }
}
