/*
 * Content provider whose only working operation is the call method GET_ACTIVITY, which gives the
 * caller a one-shot PendingIntent that opens AboutActivity. isCallerAllowed runs the injected
 * RedirectSignatureVerifier. A request is answered with an empty Bundle unless the internal-prefs
 * flag is on and the PREFS module is loaded. Insert, query, update and delete throw
 * UnsupportedOperationException, and getType returns null.
 */
package com.facebook.oxygen.appmanager.devex.ui.about.provider;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.about.AboutActivity;
import com.facebook.oxygen.appmanager.modules.common.AppModuleUtil;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.secure.pendingintent.SecurePendingIntent;

public class StubRedirectingProvider extends AbstractContentProvider {

  private final Provider<Context> contextProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this);
  private final Provider<RedirectSignatureVerifier> verifierProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.REDIRECT_SIGNATURE_VERIFIER, this);
  private final Provider<FeatureFlags> flagsProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, this);
  private final Provider<AppModuleUtil> moduleUtilProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_MODULE_UTIL, this);

  @Override
  protected void onInitialize() {
    super.onInitialize();
  }

  @Override
  protected boolean isCallerAllowed() {
    // This method returns true whenever verify() returns normally, so a caller can only be refused
    // by verify throwing.
    verifierProvider.get().verify();
    return true;
  }

  @Override
  protected Bundle callUnchecked(final String method, final String arg,
      final Bundle extras) {
    // A null or empty method name is rejected before the name check, so it gets a distinct
    // message.
    if (TextUtils.isEmpty(method)) {
      throw new IllegalArgumentException("No method.");
    }

    if (!"GET_ACTIVITY".equals(method)) {
      throw new IllegalArgumentException("Unknown method: " + method);
    }

    // When the screen is unavailable the answer is an empty Bundle with no "intent" key, not an
    // exception. Callers must therefore test for the key.
    if (!flagsProvider.get().isEnabled("appmanager_internal_prefs_enabled")) {
      return new Bundle();
    }
    if (!(moduleUtilProvider.get().isModuleLoaded(AppModuleUtil.ModuleName.PREFS))) {
      return new Bundle();
    }

    Intent intent = new Intent();
    // An explicit class target, so the intent can resolve only to AboutActivity in this app.
    intent.setClass(contextProvider.get(), AboutActivity.class);

    // FLAG_ONE_SHOT lets the PendingIntent be sent only once, so each caller has to call
    // GET_ACTIVITY again to reopen the screen.
    PendingIntent pendingIntent = SecurePendingIntent.newBuilder()
        .setIntent(intent)
        .getActivity(getContext(), 0, PendingIntent.FLAG_ONE_SHOT);
    final Bundle result = new Bundle();
    result.putParcelable("intent", pendingIntent);

    return result;
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    return null;
  }
}
