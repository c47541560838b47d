/*
 * Activity that shows the app updates layout and puts a ManagedFirstPartyAppsFragment into its
 * fragment container.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.facebook.R;
import com.facebook.oxygen.common.activity.AuditedFragment;

/** Activity that hosts the managed first party apps fragment. */
public class ManagedFirstPartyAppsActivity extends AuditedFragment {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_updates_activity);
    addFragment();
  }

  private void addFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // replace removes any fragment already in the container, and the tag lets the fragment be
    // found again by name.
    fragmentManager
        .beginTransaction()
        .replace(
            R.id.fragment_container,
            new ManagedFirstPartyAppsFragment(),
            "ManagedFirstPartyAppsFragment")
        .commit();
    // Runs the committed transaction right away, so the fragment is attached before onCreate
    // returns.
    fragmentManager.executePendingTransactions();
  }
}
