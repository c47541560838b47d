/*
 * Builds a small form in code: a text field that shows the stored override user id, and buttons
 * that save it or clear it through DogfooderSettings.
 */
package com.facebook.oxygen.appmanager.internal.dogfooder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;

/** Edits the user id that dogfooder requests use in place of the logged-in one. */
public class DogfooderOverrideFragment extends Fragment {

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final DogfooderSettings settings = (DogfooderSettings)
        InjectorRegistry.getInstance(BindingIds.BindingKeys.DOGFOODER_SETTINGS_ID, getContext());
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    final EditText uid = new EditText(getContext());
    uid.setHint("Override user id");
    // An unset override shows as an empty field.
    uid.setText(settings.getOverrideUid(""));
    layout.addView(uid);

    Button save = new Button(getContext());
    save.setText("Save");
    // Save stores whatever the field holds, an empty string included; saving an empty field does
    // not clear the setting.
    save.setOnClickListener(
        v -> settings.edit2().putOverrideUid(uid.getText().toString()).commit());
    layout.addView(save);

    Button clear = new Button(getContext());
    clear.setText("Clear");
    // Clear removes the stored value and empties the field, so the screen matches the settings.
    clear.setOnClickListener(v -> {
      settings.edit2().clearOverrideUid().commit();
      uid.setText("");
    });
    layout.addView(clear);
    return layout;
  }
}
