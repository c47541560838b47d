/*
 * Fills each row of the managed apps list from a ManagedAppEntry, combining contract data with
 * what the package manager and package enumerator report about the device. The row background
 * turns green when the package is installed and pink when it is not. A preloaded record, when one
 * exists, supplies the icon and label. The text fields show name, signature hash, flags, install
 * source and installer, and rows are reused, so each of the five views is set on every call.
 */
package com.facebook.oxygen.appmanager.devex.ui.managedapps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.packageguard.PackageManagerProvider;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.google.common.base.Optional;

/**
 * Adapter for a listing of the managed apps.
 *
 * Displays contract information about and app along with some details about the device state, like
 * whether or not it's installed along with some info about the installed app (installer package
 * name).
 */
public class ManagedAppsAdapter extends ArrayAdapter<ManagedAppEntry> {
  private LayoutInflater inflater;
  private PreloadedAppManager preloadedApps;
  private PackageEnumerator packageEnumerator;

  public ManagedAppsAdapter(
      Context context,
      PreloadedAppManager preloadedApps,
      PackageEnumerator packageEnumerator) {
    // Resource id 0 is passed because getView inflates its own row layout.
    super(context, 0);
    inflater = LayoutInflater.from(context);
    this.preloadedApps = preloadedApps;
    this.packageEnumerator = packageEnumerator;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Inflates only when the list does not hand back a recycled row.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_managed_app, parent, false);
    }

    ImageView iconView = (ImageView) convertView.findViewById(R.id.app_icon);
    TextView detailsView = (TextView) convertView.findViewById(R.id.server_details);
    CheckBox managedBox = (CheckBox) convertView.findViewById(R.id.managed);
    CheckBox installedBox = (CheckBox) convertView.findViewById(R.id.installed);
    TextView installerView =
        (TextView) convertView.findViewById(R.id.installer_package_name);

    ManagedAppEntry entry = getItem(position);

    ManagedApp app = entry.app;
    boolean isManaged = entry.managed;
    // Null for packages with no preloaded record; the icon and label branch below handles that
    // case.
    PreloadedApp preloaded = preloadedApps.getPreloadedApp(app.getPackageName());

    String name = app.getPackageName();
    String installerPackageName = null;
    boolean isInstalled;

    convertView.setBackgroundColor(Color.rgb(180, 250, 200));

    PackageManager pm =
        PackageManagerProvider.getPackageManager(
            getContext(), "internal dev app, we don't need to track this");

    // figure out the installer package
    try {
      // Installed state is detected by whether this throws NameNotFoundException; when it does,
      // installerPackageName stays null and the row reads INSTALLER null.
      pm.getPackageInfo(name, 0);
      isInstalled = true;
      convertView.setBackgroundColor(Color.rgb(180, 250, 200));
      installerPackageName = pm.getInstallerPackageName(name);
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
      convertView.setBackgroundColor(Color.rgb(250, 220, 220));
    }
    StringBuilder sb = new StringBuilder(name);

    if (preloaded != null) {
      iconView.setImageResource(preloaded.iconResId);
      String label = getContext().getResources().getString(preloaded.nameResId);

      // append the title
      sb.append(" (").append(label);
      // For example, a universal app labelled Foo reads as pkg (Foo universal stub).
      if (preloaded.universal) {
        sb.append(" universal stub");
      }
      sb.append(")");
    } else {
      // Resets the icon so that a recycled row does not keep the previous app's icon.
      iconView.setImageResource(android.R.color.black);
    }

    sb.append("\n");

    // Only the lowest flag bit is tested: flags 3 gives Preload only, while flags 2 gives All
    // locations.
    detailsView.setText(
        new StringBuilder()
                .append("NAME\t\t")
                .append(sb)
                .append("HASH\t\t")
                .append(app.getSignatureHash())
                .append("\n")
                .append("FLAGS\t\t")
                .append(
                    (app.getManagedFlags() & 1) == 1
                        ? "Preload only"
                        : "All locations")
                .append("\n")
                .toString());

    // reset for recycled rows as well
    installedBox.setChecked(isInstalled);
    StringBuilder installedText = new StringBuilder("Installed");
    if (isInstalled) {
      installedText.append(" ");
      // GET_SIGNATURES | GET_META_DATA
      Optional<PackageInfo> packageInfo =
          packageEnumerator.getFilteredPackageInfo(
              app.getPackageName(), PackageEnumerator.PackageFilter.INCLUDE_ALL, 192);
      // The filtered lookup can come back absent, and then the text stays Installed with no source
      // suffix.
      if (packageInfo.isPresent()) {
        installedText.append(" (");
        // System apps are labelled preloaded; all others are labelled sideloaded.
        if (packageEnumerator.isSystemApp(packageInfo.get())) {
          installedText.append("preloaded");
        } else {
          installedText.append("sideloaded");
        }
        installedText.append(")");
      }
    }
    installedBox.setText(installedText.toString());
    installerView.setText("INSTALLER " + installerPackageName);
    managedBox.setChecked(isManaged);
    return convertView;
  }
}
