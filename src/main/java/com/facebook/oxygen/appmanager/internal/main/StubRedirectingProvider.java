/*
 * Answers a single provider call, GET_ACTIVITY, with a one-shot PendingIntent that opens one of
 * two internal screens chosen by the call's arg. onInitialize fills context and settings through
 * the service locator, so both are set before the other methods read them. isCallerAllowed depends
 * only on settings.isEnabled(), not on who the caller is. Every row-based operation throws
 * UnsupportedOperationException and getTypeInternal returns null, so the call interface is the
 * only way to get a result.
 */
package com.facebook.oxygen.appmanager.internal.main;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectableComponent;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.appmanager.internal.ui.InternalMainActivity;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class StubRedirectingProvider extends AbstractContentProvider {

  @Inject Context context;
  @Inject Settings settings;

  @Override
  protected void onInitialize() {
    super.onInitialize();
    // Must run before isCallerAllowed or callUnchecked, because both dereference the injected
    // fields.
    injectInto(StubRedirectingProvider.class, this);
  }

  @Override
  protected boolean isCallerAllowed() {
    return settings.isEnabled();
  }

  @Override
  protected Bundle callUnchecked(String method, @Nullable String arg, @Nullable Bundle extras) {
    // Checks run in this order: empty method, unknown method, then empty arg. Each failure throws
    // IllegalArgumentException naming what was wrong.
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
    // "internal-prefs" maps to InternalPreferenceActivity and "internal-ui" maps to
    // InternalMainActivity. Any other arg is thrown back as the exception message.
    if (arg.equals("internal-prefs")) {
      intent.setClass(context, InternalPreferenceActivity.class);
    } else if (arg.equals("internal-ui")) {
      intent.setClass(context, InternalMainActivity.class);
    } else {
      throw new IllegalArgumentException(arg);
    }

    // FLAG_ONE_SHOT lets the returned PendingIntent be sent only once. Request code 0 is used for
    // both targets.
    PendingIntent pi =
        PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    Bundle bundle = new Bundle();
    // Callers read the PendingIntent from the "intent" key of the returned Bundle.
    bundle.putParcelable("intent", pi);
    return bundle;
  }

  @Nullable
  @Override
  protected String getTypeInternal(Uri uri) {
    return null;
  }

  @Nullable
  @Override
  protected Uri insertInternal(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Nullable
  @Override
  protected Cursor queryInternal(
      Uri uri,
      @Nullable String[] projection,
      @Nullable String selection,
      @Nullable String[] selectionArgs,
      @Nullable String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(
      Uri uri,
      ContentValues values,
      @Nullable String selection,
      @Nullable String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  void setDependencies(Context context, Settings settings) {
    this.context = context;
    this.settings = settings;
  }

  private static <T extends AbstractContentProvider> void injectInto(Class<T> clazz, T component) {
    injectInto(clazz, component, component.getContext());
  }

  /**
   * Resolves the locator from the provider's own context, then passes the injected Context and
   * Settings to setDependencies. The cast assumes component is a StubRedirectingProvider.
   */
  private static void injectInto(Class clazz, Object component, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    ((StubRedirectingProvider) component).setDependencies(
        injector.getInstance(Context.class), Settings.getInstance(injector));
  }
}
