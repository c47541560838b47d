/*
 * Checks in the package manager's view of the manifest that the sandboxed service is declared to
 * run in an isolated process, then creates the service and checks that binding returns a binder.
 */
package com.facebook.oxygen.appmanager.helium.trampoline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.ComponentName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sandboxed service host runs isolated and hands its binder to whoever binds it. */
@RunWith(RobolectricTestRunner.class)
public class HeliumSandboxedServiceTest {
  @Test
  public void bindingTheIsolatedHostGivesItsBinder() throws Exception {
    ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(
        new ComponentName(RuntimeEnvironment.getApplication(), HeliumSandboxedService.class), 0);
    // The isolated-process bit must be set among the service's declared flags.
    assertTrue((info.flags & ServiceInfo.FLAG_ISOLATED_PROCESS) != 0);

    HeliumSandboxedService service =
        Robolectric.buildService(HeliumSandboxedService.class).create().get();

    // An empty intent is enough; the check is only that the binder is not null.
    assertNotNull(service.onBind(new Intent()));
  }
}
