/*
 * Forwards dialog outcomes to the fragment's own callbacks. On accept it notifies first and then
 * dismisses the fragment, while dismissal only notifies.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

class EarlyTosDialogCallbacks implements EarlyTosCallbacks {
    final EarlyTosDialogFragment owner;

    EarlyTosDialogCallbacks(EarlyTosDialogFragment earlyTosDialogFragment) {
        this.owner = earlyTosDialogFragment;
    }

    @Override
    public void onAccepted() {
        this.owner.callbacks.onAccepted();
        this.owner.dismiss();
    }

    @Override
    public void onDismissed() {
        this.owner.callbacks.onDismissed();
    }
}
