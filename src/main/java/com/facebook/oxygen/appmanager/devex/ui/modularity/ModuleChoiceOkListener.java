/*
 * Closes the module chooser after showing the chosen names in the names view, such as "[a, b]"
 * from the set's toString. It then sizes the view to its line count times its line height so that
 * all chosen names stay visible.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.content.DialogInterface;

class ModuleChoiceOkListener implements DialogInterface.OnClickListener {
    final ModularityFragment fragment;

    ModuleChoiceOkListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.selectedModuleNamesView.setText(fragment.selectedModules.toString());
        int height =
                fragment.selectedModuleNamesView.getLineCount() * fragment.selectedModuleNamesView.getLineHeight();
        fragment.selectedModuleNamesView.setHeight(height);
        dialog.dismiss();
    }
}
