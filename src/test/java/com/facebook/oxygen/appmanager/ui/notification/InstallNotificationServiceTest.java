package com.facebook.oxygen.appmanager.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Install and update progress notifications, started the way UpdateNotifier starts them. */
@RunWith(RobolectricTestRunner.class)
public class InstallNotificationServiceTest {

  @Test
  public void trackUpdatePostsAProgressNotificationInTheForeground() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    Intent intent = new Intent(app, InstallNotificationService.class)
        .setAction("track_update")
        .putExtra("package_name", "com.example.app")
        .putExtra("app_name", "Example")
        .putExtra("app_icon", -1)
        .putExtra("notif_icon", android.R.drawable.stat_sys_download)
        .putExtra("update_id", 42L)
        .putExtra("flow_type", NotificationFlowType.UPDATE_FLOW);

    InstallNotificationService service =
        Robolectric.buildService(InstallNotificationService.class, intent).create().startCommand(0, 1).get();

    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("Example", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(app.getString(com.facebook.R.string.appmanager_notif_downloading_app),
        shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
  }
}
