/*
 * Creates a record with revision 7 and one tag, then commits an editor change to SUCCESS with
 * installer error code 1. A new UpdateInfoStore built from the same InjectionContext reads it back
 * and checks each field. The record is then removed, and another new store must find nothing. All
 * of this runs on one background thread, and the test waits for it.
 */
package com.facebook.oxygen.appmanager.update.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An update's record survives the process: a fresh store reads back what the last one wrote. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoStoreTest {

  @Test
  public void committedChangesAreReadBackAndRemovedUpdatesAreGone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The injection context is taken on the test thread and passed into the worker.
    InjectionContext injector = ServiceLocator.get(app);
    Executors.newSingleThreadExecutor().submit(() -> {
      UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, injector);
      // The permission string given here comes back as the record's tags, as the assert below
      // shows.
      UpdateInfo update = store.createInfo(
          "com.example.family.app",
          7,
          ImmutableList.of(),
          ImmutableSet.of("com.example.permission.PING"),
          UpdateInfo.newBuilder()
              .setStateAndTs(UpdateState.NEW, 1)
              .setFlow(Flow.UPDATE)
              .withPolicy(Policy.SILENT)
              .build());
      // What an installer callback records.
      update.newEditor()
          .setStateAndTs(UpdateState.SUCCESS, 2)
          .setInstallerErrorCode(1)
          .commit();

      // Reading through a new UpdateInfoStore, rather than store, checks what another instance
      // sees after the commit.
      UpdateInfo reloaded = new UpdateInfoStore(injector).get(update.getUpdateId()).get();
      assertEquals("com.example.family.app", reloaded.getPackageName());
      assertEquals(7, reloaded.getRevision());
      assertEquals(UpdateState.SUCCESS, reloaded.getState());
      // The default of -1 makes a missing error code fail the assert.
      assertEquals(1, reloaded.getSnapshot().getInstallerErrorCode(-1));
      assertEquals(ImmutableSet.of("com.example.permission.PING"), reloaded.getTags());

      store.remove(update.getUpdateId());
      assertFalse(new UpdateInfoStore(injector).get(update.getUpdateId()).isPresent());
      // Returning null makes the lambda a Callable, so get() rethrows any assertion failure as an
      // ExecutionException.
      return null;
    }).get();
  }
}
