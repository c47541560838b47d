/*
 * Exercises the injected counters store from counting to persistence: counts are held in memory,
 * written to SQLite later, and read back as snapshots that can also be restored. Counting only
 * happens while the appmanager_counter_operations flag is on, and enable() forces it on with an
 * override. After any counting a test must call flush() before reading, otherwise the snapshot
 * misses the pending write. Every database call, both reading and restoring, runs on a separate
 * thread that the test joins before it checks the result.
 */
package com.facebook.preloads.platform.common.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.preloads.platform.common.counters.model.CounterValue;
import com.facebook.preloads.platform.common.counters.model.CountersSnapshot;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountersStoreTest {
  private Application app;
  private CountersStore counters;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ServiceLocator.create(app, ImmutableList.<Module>of(new AppRootModule()));
    counters = InjectorRegistry.getInstance(BindingKeys.COUNTERS_STORE, app);
  }

  private void enable() {
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    flags.setOverride("appmanager_counter_operations", TriState.YES);
  }

  /** Lets the store's delayed flush run on its background looper. */
  private void flush() {
    // Advancing the main looper by 500 ms lets the posted delay expire, and the background looper
    // then has to be idled on its own to carry out the write.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    shadowOf((Looper) InjectorRegistry.getInstance(BindingKeys.nonUiLooper, app)).idle();
  }

  /** The database refuses the main thread, so reads happen on another. */
  private CountersSnapshot read() throws Exception {
    // A one-slot array lets the lambda pass its result out, since a captured local must be
    // effectively final; join() makes the value visible before it is returned.
    CountersSnapshot[] snapshot = new CountersSnapshot[1];
    Thread reader = new Thread(() -> snapshot[0] = counters.getCounters());
    reader.start();
    reader.join();
    return snapshot[0];
  }

  @Test
  public void countsAreFlushedToSqliteAndRestoreKeepsTheValue() throws Exception {
    enable();
    counters.addCounter("/http/code/200", 2);
    counters.incrementCounter("/http/code/200");
    // A name with spaces is expected to be dropped instead of stored, as the assertion on
    // getNames() checks.
    counters.incrementCounter("not a counter name");
    flush();

    CountersSnapshot snapshot = read();
    // The count is 2 added plus 1 increment, so the first value is 3, and the second value is also
    // 3 on this first flush.
    assertEquals(CounterValue.of(3, 3), snapshot.getCounter("/http/code/200"));
    assertFalse(snapshot.getNames().contains("not a counter name"));

    // Restoring also touches the database, so it too runs off the main thread.
    Thread restore = new Thread(() -> counters.restoreCounters(snapshot));
    restore.start();
    restore.join();
    counters.incrementCounter("/http/code/200");
    flush();
    // After the restore, one more increment moves the first value from 3 to 4, while the second
    // value is 1, which is only the increment made since the restore.
    assertEquals(CounterValue.of(4, 1), read().getCounter("/http/code/200"));
  }

  @Test
  public void nothingIsCountedWhileTheGatekeeperIsOff() throws Exception {
    counters.incrementCounter("/http/failure");
    flush();

    // The flag is turned on only after the flush, so the empty snapshot shows the earlier
    // increment was discarded, not merely left unflushed.
    enable();
    assertTrue(read().getNames().isEmpty());
  }
}
