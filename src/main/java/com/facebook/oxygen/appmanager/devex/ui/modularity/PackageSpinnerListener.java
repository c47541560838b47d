/*
 * Reacts to a new package choice by setting it as the caller package on the modules API and only
 * then reloading package info, which also starts a new module fetch.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.view.View;
import android.widget.AdapterView;

class PackageSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ModularityFragment fragment;

    PackageSpinnerListener(ModularityFragment modularityFragment) {
        fragment = modularityFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        fragment.moduleApi
                .get()
                .setCallerPackage(fragment.getSelectedPackageName());
        fragment.loadPackageInfo();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
