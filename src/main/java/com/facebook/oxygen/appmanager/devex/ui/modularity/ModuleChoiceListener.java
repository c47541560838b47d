/*
 * Keeps the fragment's selected module set in step with the checkboxes of the module chooser
 * dialog. The clicked position indexes availableModules, the same list the dialog items were built
 * from, and adding a name already in the set changes nothing.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.content.DialogInterface;

class ModuleChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final ModularityFragment fragment;

    ModuleChoiceListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        String selected = fragment.availableModules.get(which);
        if (isChecked) {
            fragment.selectedModules.add(selected);
        } else {
            fragment.selectedModules.remove(selected);
        }
    }
}
