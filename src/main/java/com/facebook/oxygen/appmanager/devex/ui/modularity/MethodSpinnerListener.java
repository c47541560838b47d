/*
 * Shows or hides the fragment's input groups to fit the API method picked in the method spinner.
 * The picked string is first mapped to a number, and the second switch groups those numbers by the
 * inputs each method needs: install and delete take module names; cancel, session state and module
 * files take a session id; listing all sessions takes neither.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.view.View;
import android.widget.AdapterView;

class MethodSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ModularityFragment fragment;

    MethodSpinnerListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selectedMethod = (String) parent.getItemAtPosition(position);
        int methodIndex;
        // The labels must match the names in setupMethodSpinner. The numbers only choose a branch
        // below; for example get_module_files maps to 4 and so shows the session id group.
        switch (selectedMethod) {
            case "install":
                methodIndex = 0;
                break;
            case "delete":
                methodIndex = 1;
                break;
            case "cancel":
                methodIndex = 2;
                break;
            case "get_module_session_state":
                methodIndex = 3;
                break;
            case "get_all_module_session_states":
                methodIndex = 5;
                break;
            case "get_module_files":
                methodIndex = 4;
                break;
            default:
                methodIndex = -1;
                break;
        }

        switch (methodIndex) {
            case 0:
            case 1:
                fragment.setModuleNamesVisible(true);
                fragment.setSessionIdVisible(false);
                break;

            case 2:
            case 3:
            case 4:
                fragment.setModuleNamesVisible(false);
                fragment.setSessionIdVisible(true);
                break;

            case 5:
                fragment.setModuleNamesVisible(false);
                fragment.setSessionIdVisible(false);
                break;

            default:
                // Reached only for a name missing from the first switch; the exception is thrown
                // from the spinner's selection callback.
                throw new RuntimeException("Unknown method selected from test fragment.");
        }
    }
}
