/*
 * Hosts any fragment named in its launch intent. createIntent stores the fragment class name as an
 * extra. On first creation, onCreate builds that class by reflection, gives it all the intent
 * extras as arguments and adds it to the fragment container.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.R;
import com.facebook.oxygen.common.activity.AuditedFragment;

public class FragmentHostActivity extends AuditedFragment {
  public static class ExtraKeys {
    public static String fragmentClassKey = "fragment_class";
  }

  /**
   * Only the class name travels in the intent, so the class needs a public no-argument constructor
   * for newInstance to succeed.
   */
  public static Intent createIntent(final Context context, final Class<? extends Fragment> clazz) {
    final Intent intent = new Intent(context, FragmentHostActivity.class);
    intent.putExtra(ExtraKeys.fragmentClassKey, clazz.getName());
    return intent;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_host_layout);

    // On recreation the fragment manager restores the earlier fragment itself, so adding another
    // here would stack a duplicate.
    if (savedInstanceState == null) {
      try {
        /* Add the user fragment into fragment container */
        final Intent intent = getIntent();
        final Fragment fragment =
            (Fragment) Class.forName(intent.getStringExtra(ExtraKeys.fragmentClassKey)).newInstance();
        // All extras are forwarded, including the class-name key itself.
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
      } catch (Throwable ex) {
        throw new RuntimeException(ex);
      }
    }
  }
}
