/*
 * Tests the bound direct install service by calling transact on the binder that onBind returns.
 * Each call writes a method name and an extras Bundle into a Parcel, sends TRANSACTION_CALL, and
 * reads back either an exception or a result Bundle. transact runs this on a worker thread and
 * unwraps ExecutionException, so the test sees the service's own exception type.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The bound direct install API answers through its binder, and refuses what it may not do. */
@RunWith(RobolectricTestRunner.class)
public class NekoDirectServiceTest {
  private IBinder binder;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // The binder is made in setUp before each test. Both tests send their calls through it.
    binder = Robolectric.buildService(NekoDirectService.class).create().get()
        .onBind(new Intent(app, NekoDirectService.class));
  }

  @Test
  public void cancelOfAnUnknownUpdateAnswersFalse() throws Exception {
    Bundle extras = new Bundle();
    extras.putLong("update_id", 42L);

    // The default is true, so a missing "result" key fails the assertion and only an explicit
    // false passes.
    assertFalse(transact("cancel", extras).getBoolean("result", true));
  }

  @Test
  public void deleteOfAnAppThatIsNotInstalledIsRefused() {
    Bundle extras = new Bundle();
    extras.putString("package_name", "com.example.absent");

    // The refusal comes back as an IllegalStateException raised by readException and rethrown by
    // transact.
    assertThrows(IllegalStateException.class, () -> transact("delete", extras));
  }

  /** Calls from other apps arrive on a binder thread. */
  private Bundle transact(String method, Bundle extras) throws Exception {
    try {
      return Executors.newSingleThreadExecutor().submit(() -> transactHere(method, extras)).get();
    } catch (ExecutionException e) {
      // Rethrows the cause, so assertThrows sees the exception type the service reported.
      throw (Exception) e.getCause();
    }
  }

  private Bundle transactHere(String method, Bundle extras) throws Exception {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeString(method);
      data.writeBundle(extras);
      binder.transact(NekoDirectBinder.TRANSACTION_CALL, data, reply, 0);
      // Rewinds the reply so that reading starts at its first byte.
      reply.setDataPosition(0);
      // Throws here if the service wrote an exception into the reply, before any Bundle is read.
      reply.readException();
      // This class's loader is used to unparcel the Bundle's values.
      return reply.readBundle(getClass().getClassLoader());
    } finally {
      // Recycled in finally, so both parcels go back to the pool even when readException throws.
      data.recycle();
      reply.recycle();
    }
  }
}
