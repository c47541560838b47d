/*
 * Callback contract for switching a loading state and reacting to being shown or hidden.
 */
package com.facebook.oxygen.appmanager.ui.landing.callbacks;

public interface LoadingCallback {

    void setLoading(boolean loading);

    void onShow();

    void onHide();
}
