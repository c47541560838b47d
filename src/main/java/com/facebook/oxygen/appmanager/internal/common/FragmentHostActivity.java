/*
 * Hosts a Fragment chosen by intent: createIntent stores the fragment's class name as an extra,
 * and onCreate instantiates that class by reflection, gives it every intent extra as arguments and
 * adds it to the layout's container.
 */
package com.facebook.oxygen.appmanager.internal.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.facebook.R;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.google.common.base.Throwables;

public class FragmentHostActivity extends AuditedFragment {
  public static Intent createIntent(
      Context context, Class<? extends Fragment> fragmentClass) {
    Intent intent = new Intent(context, FragmentHostActivity.class);
    intent.putExtra(FragmentHostConstants.FRAGMENT_CLASS_EXTRA, fragmentClass.getName());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedBundleInstance) {
    super.onCreate(savedBundleInstance);
    setContentView(R.layout.fragment_host_layout);

    // Skipped after recreation, because the fragment manager restores the existing fragment and
    // adding another would show two.
    if (savedBundleInstance == null) {
      try {
        Intent intent = getIntent();
        // A missing extra, an unknown class, a non-Fragment class or one lacking a public
        // no-argument constructor throws here, and propagate rethrows it unchecked.
        Class<?> fragmentClass =
            Class.forName(intent.getStringExtra(FragmentHostConstants.FRAGMENT_CLASS_EXTRA));
        Fragment fragment = ((Fragment) fragmentClass.newInstance());
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fragment_container, fragment)
            .commit();
      } catch (Throwable exception) {
        throw Throwables.propagate(exception);
      }
    }
  }
}
