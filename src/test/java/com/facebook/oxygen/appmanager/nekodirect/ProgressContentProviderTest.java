/*
 * Tests a content provider at the progress authority. setUp creates two update records in the
 * injected UpdateInfoStore: one from a plain builder and one from the marker's builder. The tests
 * then list the provider's update path and call its track method, and compare the results against
 * the ids saved in setUp. Each store, query and call runs through onBinderThread, which blocks
 * until the callable finishes on another thread. It rethrows a RuntimeException unwrapped, so
 * assertThrows sees the provider's own exception type.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import start.Start;

/** The progress provider lists the direct-install updates; only this app may start tracking. */
@RunWith(RobolectricTestRunner.class)
public class ProgressContentProviderTest {
  /**
   * Base URI: the listing appends "update" to it, while call uses it bare.
   */
  private static final Uri PROGRESS = Uri.parse("content://com.facebook.appmanager.progress");
  private ContentResolver resolver;
  private long directId;
  private long otherId;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Injected instances are fetched only after init has finished, so their bindings are ready.
    Start.awaitInit(app);
    resolver = app.getContentResolver();
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    NekoDirectMarker marker = InjectorRegistry.getInstance(BindingKeys.NEKO_DIRECT_MARKER, app);
    // The plain builder's record is the negative case and the marker builder's record is the
    // positive one; both are written off the test thread.
    otherId = onBinderThread(() -> create(store, "com.example.other", UpdateInfo.newBuilder()));
    directId = onBinderThread(
        () -> create(store, "com.example.direct", marker.createMarkerBuilder()));
  }

  @Test
  public void queryListsOnlyTheDirectInstallUpdates() {
    // The query runs off the test thread, and try-with-resources closes the cursor even when an
    // assertion fails.
    try (Cursor updates = onBinderThread(
        () -> resolver.query(Uri.withAppendedPath(PROGRESS, "update"), null, null, null, null))) {
      Set<Long> ids = new HashSet<>();
      while (updates.moveToNext()) {
        // getColumnIndexOrThrow fails the test if the provider has no _id column, instead of
        // reading column -1.
        ids.add(updates.getLong(updates.getColumnIndexOrThrow("_id")));
      }
      assertTrue(ids.contains(directId));
      assertFalse(ids.contains(otherId));
    }
  }

  @Test
  public void trackIsRefusedToAnotherApp() {
    Bundle extras = new Bundle();
    extras.putLong("updateId", directId);
    // Under the default calling uid the same extras must be accepted, so the later exception can
    // come only from the changed uid.
    onBinderThread(() -> resolver.call(PROGRESS, "track", null, extras));

    // Any uid other than the app's own serves here; 4242 is just that.
    ShadowBinder.setCallingUid(4242);
    assertThrows(UnsupportedOperationException.class,
        () -> onBinderThread(() -> resolver.call(PROGRESS, "track", null, extras)));
  }

  /**
   * Both records get the same state NEW at timestamp 1, UPDATE flow, user-initiated policy and
   * fixed store arguments, so they differ only in package name and builder.
   */
  private static long create(UpdateInfoStore store, String packageName, UpdateInfo.UpdateInfoBuilder builder) {
    Extras extras = builder.setStateAndTs(UpdateState.NEW, 1).setFlow(Flow.UPDATE)
        .withPolicy(Policy.USER_INITIATED).build();
    return store.createInfo(packageName, 7, ImmutableList.of(), ImmutableSet.of(), extras).getUpdateId();
  }

  private static <T> T onBinderThread(Callable<T> call) {
    try {
      // get blocks until the callable has run on the executor's thread and returns its value.
      return Executors.newSingleThreadExecutor().submit(call).get();
    } catch (java.util.concurrent.ExecutionException e) {
      // Unwrapping the cause keeps the provider's exception type visible to assertThrows.
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      // Checked failures have no expected type in these tests, so they become assertion errors.
      throw new AssertionError(e);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
