/*
 * Runs the deleting step of a module update. It builds a one-shot broadcast PendingIntent aimed at
 * InstallerCallbackReceiver and a partial-delete UninstallRequest that lists the update's module
 * names, then hands both to the installer client. The outcome arrives later through that
 * broadcast, but if the installer call throws, the failure goes straight to
 * UpdateInstallerManager. One shared instance is created lazily by getInstance, and the stage has
 * no successor, so the delete flow ends here.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Assertions;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.update.core.stage.Stage;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.UninstallRequest;
import com.facebook.secure.pendingintent.SecurePendingIntent;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeleteStage extends Stage {
  /**
   * Lazily created singleton; volatile so that the double-checked null test in getInstance sees a
   * fully constructed instance.
   */
  private static volatile DeleteStage sInstance;
  private InjectionContext injector;

  public static final DeleteStage getInstance(
      final InjectionContext injectorLike, final Object ignored) {
    if (sInstance == null) {
      synchronized (DeleteStage.class) {
        InjectionContext injectorLike2;
        // The instance is only built when a pooled injection context is obtained, and that context
        // is released in finally even if construction throws.
        final PooledInjectionContext pooledApC = PooledInjectionContext.obtain(sInstance, injectorLike);
        if (pooledApC != null) {
          try {
            // Built against the application injector and application context rather than the
            // caller's, so the singleton does not hold a shorter-lived context.
            sInstance = new DeleteStage(injectorLike2 = injectorLike.getApplicationInjector(), ContextProviders.getApplicationContext(injectorLike2));
          } finally {
            pooledApC.release();
          }
        }
      }
    }
    return sInstance;
  }

  public DeleteStage(final InjectionContext injectorLike, final Context context) {
    super(context, UpdateInfoContract.UpdateState.DELETING);
    this.injector = new InjectionContext(2, injectorLike);
  }

  /**
   * Stage implementation
   */

  @Override
  @SuppressLint("CatchGeneralException")
  protected void execute(final UpdateInfo update) {
    final PendingIntent intent = Assertions.assertNotNull(createDeleteIntent(update), "PendingIntent may be null");
    final UninstallRequest request = createInstallerRequest(update);
    // The installer reports its result through the IntentSender of the PendingIntent. Any
    // throwable from the lookup or the call is caught and passed to
    // UpdateInstallerManager.onDeleteComplete with result code -10001 and the error, so the
    // failure is recorded instead of escaping execute.
    try {
      ((InstallerClient) ServiceLocator.getInstance(0, BindingIds.BindingKeys.INSTALLER_CLIENT, this.injector))
          .deleteV2(request, intent.getIntentSender());
    } catch (Throwable err) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector))
          .onDeleteComplete(update, -10001, null, err);
    }
  }

  @Override
  protected Stage getNextStage (final UpdateInfo update) {
    // Returns null because no stage follows deleting.
    return null;
  }

  /**
   * Internal implementation
   */

  private PendingIntent createDeleteIntent(UpdateInfo update) {
    Intent intent = new Intent();
    intent.setClass(this.context, InstallerCallbackReceiver.class);
    intent.setAction("delete");
    // The update id is added as a category because PendingIntent matching compares categories but
    // ignores extras; with the same request code 0, update 42 gets category "42" and update 43
    // gets "43", so each update has its own PendingIntent.
    intent.addCategory(Long.toString(update.getUpdateId()));
    // The id is also stored as a long extra so the receiver can read it directly.
    intent.putExtra("update_id", update.getUpdateId());
    // Internal scope limits delivery to this app's receiver, and FLAG_ONE_SHOT lets the intent be
    // sent only once.
    return SecurePendingIntent.newBuilder().internalScope().setIntent(intent, this.context.getClassLoader()).getBroadcast(
        this.context, 0,
        PendingIntent.FLAG_ONE_SHOT);
  }

  private static UninstallRequest createInstallerRequest(UpdateInfo update) {
    UninstallRequest request = new UninstallRequest(update.getPackageName());
    // Partial delete removes only the listed modules, whose names come from the update's events
    // through getPackageNames, rather than the whole package.
    request.setPartialDelete(true);
    request.setModuleNames(UpdateQueryManager.getPackageNames(update));
    return request;
  }
}
