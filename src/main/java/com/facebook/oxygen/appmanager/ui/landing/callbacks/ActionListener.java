/*
 * Callback contract for a UI action that can be fired or toggled on and off.
 */
package com.facebook.oxygen.appmanager.ui.landing.callbacks;

public interface ActionListener {

    void onAction();
    void onActionToggled(boolean selected);
}
