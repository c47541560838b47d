// Stand-in for the services app's (com.facebook.services) configuration provider
// (ConfigurationContract.contentUri): it keeps the settings the app manager pushes to it and
// answers a query with them, in one row.
package com.facebook.oxygen.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationProvider extends ContentProvider {
  private final ContentValues settings = new ContentValues();

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
    settings.putAll(values);
    return 1;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    List<String> columns = new ArrayList<>(settings.keySet());
    MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
    List<Object> row = new ArrayList<>();
    for (String column : columns) {
      row.add(settings.get(column));
    }
    cursor.addRow(row);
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
}
