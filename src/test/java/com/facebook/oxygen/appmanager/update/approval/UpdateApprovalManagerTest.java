/*
 * Asks the approval manager to decide on updates stored with different flows, policies, target
 * SDKs, auto-update flags and permissions, and checks whether each is approved or left pending.
 * Two permission names are registered with the package manager's shadow first, one dangerous and
 * one normal, so their protection levels can be looked up. decide stores a new update through the
 * update store and passes it to requestApproval on a worker thread, blocking for the answer. The
 * auto-update preference is written partway through, so the last two checks depend on that earlier
 * write.
 */
package com.facebook.oxygen.appmanager.update.approval;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PermissionInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which updates wait for the user and which are approved on their own. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApprovalManagerTest {
  /**
   * The two names differ to the manager only by the protection levels registered for them below.
   */
  private static final String DANGEROUS = "com.example.permission.READ_SECRETS";
  private static final String NORMAL = "com.example.permission.PING";

  /**
   * Set at the start of the test; the worker-thread lambda in decide reads it.
   */
  private InjectionContext injector;

  @Test
  public void policyFlowPreferenceTargetSdkAndPermissionsDecideTheApproval() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    injector = ServiceLocator.get(app);
    // Without these entries the package manager has no protection level to report for either name.
    shadowOf(app.getPackageManager()).addPermissionInfo(permission(DANGEROUS, PermissionInfo.PROTECTION_DANGEROUS));
    shadowOf(app.getPackageManager()).addPermissionInfo(permission(NORMAL, PermissionInfo.PROTECTION_NORMAL));

    // A silent install is approved even at target 21 with a dangerous permission.
    assertEquals(Approval.APPROVED, decide(Flow.INSTALL, Policy.SILENT, 21, false, DANGEROUS));
    assertEquals(Approval.PENDING, decide(Flow.UPDATE, Policy.EXPLICIT_APPROVAL, 30, false));
    // Auto approval does not carry over to the INSTALL flow.
    assertEquals(Approval.PENDING, decide(Flow.INSTALL, Policy.AUTO_APPROVAL, 30, false));
    // For an auto-approved UPDATE the dangerous permission holds it back only at target 21: at 30
    // it passes, and at 21 a normal permission passes.
    assertEquals(Approval.APPROVED, decide(Flow.UPDATE, Policy.AUTO_APPROVAL, 30, false, DANGEROUS));
    assertEquals(Approval.APPROVED, decide(Flow.UPDATE, Policy.AUTO_APPROVAL, 21, false, NORMAL));
    assertEquals(Approval.PENDING, decide(Flow.UPDATE, Policy.AUTO_APPROVAL, 21, false, DANGEROUS));

    // With auto-updates switched off, an auto-update waits whatever it targets.
    InjectorRegistry.<android.content.SharedPreferences>getInstance(BindingKeys.SHARED_PREFERENCES, injector)
        .edit().putBoolean("/oxygen/app_manager/auto_updates_pref", false).commit();
    // Marked as an auto-update, so with the preference off it waits even at target 30.
    assertEquals(Approval.PENDING, decide(Flow.UPDATE, Policy.AUTO_APPROVAL, 30, true));
    // The same call without the auto-update mark is still approved.
    assertEquals(Approval.APPROVED, decide(Flow.UPDATE, Policy.AUTO_APPROVAL, 30, false));
  }

  /** Stores an update as the engine does and asks for its approval, off the main thread. */
  private Approval decide(
      Flow flow, Policy policy, int targetSdk, boolean autoUpdate, String... permissions)
      throws Exception {
    // Both the store write and the approval request run inside this callable, so both happen on
    // the worker thread.
    Callable<Approval> request = () -> {
      UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, injector);
      // Each call stores a new update of the same package with state NEW at time 0 and the given
      // permission set.
      UpdateInfo update = store.createInfo(
          "com.example.family.app",
          2,
          ImmutableList.of(),
          (Set<String>) ImmutableSet.copyOf(permissions),
          UpdateInfo.newBuilder()
              .setStateAndTs(UpdateState.NEW, 0)
              .setFlow(flow)
              .withPolicy(policy)
              .setReleaseTargetSdk(targetSdk)
              .setAutoUpdate(autoUpdate)
              .build());
      UpdateApprovalManager manager =
          InjectorRegistry.getInstance(BindingKeys.UPDATE_APPROVAL_MANAGER, injector);
      return manager.requestApproval(update);
    };
    // get blocks until the worker is done; an exception thrown there comes back wrapped in
    // ExecutionException.
    return Executors.newSingleThreadExecutor().submit(request).get();
  }

  /**
   * Only the name and protection level are filled, which is what the shadow registration needs
   * here.
   */
  private static PermissionInfo permission(String name, int protection) {
    PermissionInfo info = new PermissionInfo();
    info.name = name;
    info.protectionLevel = protection;
    return info;
  }
}
