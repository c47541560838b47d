/*
 * Content provider whose only working entry point is call(). For method GET_ACTIVITY with arg
 * device-info, it returns a one-shot PendingIntent that opens DeviceInfoActivity, but only while
 * the appmanager_deviceinfo_enabled flag is on. The context, the signature verifier and the
 * feature flags come from the injector registry and are read through get() where they are used.
 * isCallerAllowed delegates to the signature verifier. The query, insert, update and delete paths
 * all throw.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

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
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.secure.pendingintent.SecurePendingIntent;

/**
 * Hands out a PendingIntent that launches the Device Info screen.
 */
public class DeviceInfoRedirectingProvider extends AbstractContentProvider {
  private final Provider<Context> contextProvider =
      InjectorRegistry.<Context>getProvider(
          BindingIds.BindingKeys.CONTEXT, DeviceInfoRedirectingProvider.this);

  private final Provider<DeviceInfoSignatureVerifier> verifierProvider =
      InjectorRegistry.<DeviceInfoSignatureVerifier>getProvider(
          BindingIds.BindingKeys.DEVICE_INFO_SIGNATURE_VERIFIER,
          DeviceInfoRedirectingProvider.this);

  private final Provider<FeatureFlags> flagsProvider =
      InjectorRegistry.<FeatureFlags>getProvider(BindingIds.BindingKeys.FEATURE_FLAGS,
          DeviceInfoRedirectingProvider.this);

  @Override
  protected void onInitialize() {
    super.onInitialize();
  }

  @Override
  protected boolean isCallerAllowed() {
    // Returns true whenever verify() returns normally, so any refusal of a caller has to come from
    // verify() throwing.
    verifierProvider.get().verify();
    return true;
  }

  @Override
  protected Bundle callUnchecked(String method, String arg, Bundle extras) {
    // The validation order decides the error text: missing method, then unknown method, then
    // missing arg, then wrong arg. For example, method GET_ACTIVITY with a null arg fails with No
    // arg.
    if (TextUtils.isEmpty(method)) {
      throw new IllegalArgumentException("No method.");
    }

    if (!"GET_ACTIVITY".equals(method)) {
      throw new IllegalArgumentException("Unknown method: " + method);
    }

    if (TextUtils.isEmpty(arg)) {
      throw new IllegalArgumentException("No arg.");
    }

    Intent intent = new Intent();

    if (!arg.equals("device-info")) {
      // The exception message is the rejected arg itself.
      throw new IllegalArgumentException(arg);
    }

    // When the flag is off, the caller gets an empty Bundle instead of an exception, so callers
    // must check whether the intent key is present.
    if (flagsProvider.get().isEnabled("appmanager_deviceinfo_enabled")) {
      intent.setClass(contextProvider.get(), DeviceInfoActivity.class);

      // FLAG_ONE_SHOT means the returned PendingIntent can be sent only once; the request code is
      // 0.
      final PendingIntent pendingIntent =
          SecurePendingIntent.newBuilder().setIntent(intent).getActivity(getContext(), 0, PendingIntent.FLAG_ONE_SHOT);
      Bundle response = new Bundle();
      response.putParcelable("intent", pendingIntent);
      return response;
    } else {
      return new Bundle();
    }
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(
      Uri uri, String[] projection, String selection, String[] args,
      String orderBy) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(
      Uri uri, ContentValues values,
      String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(
      Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    // No MIME type is reported for any URI.
    return null;
  }
}
