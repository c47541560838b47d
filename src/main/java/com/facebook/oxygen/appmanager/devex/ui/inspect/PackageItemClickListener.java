/*
 * Opens the release details screen for the tapped row. It passes the row's package name, the
 * package signature from its first-party settings, and the release the adapter holds for it.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;
import android.widget.AdapterView;

class PackageItemClickListener
    implements AdapterView.OnItemClickListener {
    final PackagesFragment owner;

    PackageItemClickListener(final PackagesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // The row position indexes the adapter's sorted name list, the same list getView renders
        // from.
        final String s = this.owner.adapter.packageNames.get(n);
        String b;
        // Packages without loaded settings send a null signature.
        if (this.owner.adapter.settingsMap.containsKey(s)) {
            b = this.owner.adapter.settingsMap.get(s).getPackageSignature();
        }
        else {
            b = null;
        }
        this.owner.openReleaseDetails(s, b, this.owner.adapter.releasesByPackage.get(s));
    }
}
