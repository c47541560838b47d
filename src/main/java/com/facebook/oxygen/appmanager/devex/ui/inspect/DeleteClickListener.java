/*
 * On click, asks the update service client to delete the package named in the fragment's release
 * info, not the fragment's own packageName field.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
  final ReleaseInfoFragment fragment;

  DeleteClickListener(ReleaseInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.updateManagerProvider.get().deletePackage(fragment.releaseInfo.packageName);
  }
}
