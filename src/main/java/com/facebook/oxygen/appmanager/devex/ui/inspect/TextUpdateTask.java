/*
 * Sets the given text on a PackageReleasesFragment's count view when run. Because it touches a
 * view, it must run on the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class TextUpdateTask
    implements Runnable {
    final String text;
    final PackageReleasesFragment owner;

    TextUpdateTask(final PackageReleasesFragment packageReleasesFragment, final String s) {
        this.owner = packageReleasesFragment;
        this.text = s;
    }

    @Override
    public void run() {
        this.owner.countView.setText(this.text);
    }
}
