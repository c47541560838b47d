/*
 * Callback contract for receiving text input changes and reporting whether the input is ready.
 */
package com.facebook.oxygen.appmanager.ui.landing.callbacks;

public interface InputListener {
    public void onTextChanged(String input);

    public boolean isReady();
}
