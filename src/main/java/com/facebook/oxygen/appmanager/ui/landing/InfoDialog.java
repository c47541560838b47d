package com.facebook.oxygen.appmanager.ui.landing;

import android.app.AlertDialog;
import android.content.Context;

import com.facebook.R;

/**
 * The landing screen's info dialog: what the app manager does. It is shown once as the nux and
 * again from the About menu item.
 */
public class InfoDialog extends AlertDialog {

  public InfoDialog(Context context) {
    super(context);
    setTitle(R.string.appmanager_app_name);
    setMessage(context.getString(R.string.appmanager_landing_info));
    setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
  }
}
