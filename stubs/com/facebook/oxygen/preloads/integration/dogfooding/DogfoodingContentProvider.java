// Stand-in for the dogfooding (SSO) provider of a family app (authority PACKAGE.dogfooding, see
// SsoProviderAuthority): a query answers one row with the user logged in to that app, its "uid"
// and "access_token" as the app keeps them in its own preferences file "dogfooding"; with no user
// logged in, both are empty and "failure_reason" says why. It runs in the family app's context.
package com.facebook.oxygen.preloads.integration.dogfooding;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DogfoodingContentProvider extends ContentProvider {
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    SharedPreferences session = getContext().getSharedPreferences("dogfooding", Context.MODE_PRIVATE);
    String uid = session.getString("uid", null);
    String accessToken = session.getString("access_token", null);
    MatrixCursor cursor = new MatrixCursor(new String[] {"uid", "access_token", "failure_reason"});
    cursor.addRow(new Object[] {uid, accessToken,
        uid == null || accessToken == null ? "No user is logged in to " + getContext().getPackageName() : null});
    return cursor;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
