package com.facebook.oxygen.appmanager.ui.progress;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

/**
 * Keeps a TextView's content description equal to its text and announces each change.
 */
class ContentDescriptionWatcher implements TextWatcher {

    final InstallProgressDisplayHelper helper;
    final TextView textView;

    ContentDescriptionWatcher(
            InstallProgressDisplayHelper helper,
            TextView textView) {
        this.helper = helper;
        this.textView = textView;
    }

    /**
     * Keeps the content description of the text view in sync with its text and notifies
     * accessibility services of the change.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Syncing starts only once the view has some description, so a view that never had one is
        // left alone.
        final CharSequence origContentDescription = textView.getContentDescription();

        // If this is before the initial assignment of description text
        // then there's nothing to do.
        if (origContentDescription == null) {
            return;
        }

        // If text hasn't changed, don't bother updating
        if (origContentDescription.toString().equals(s.toString())) {
            return;
        }

        // Assign the new content description
        textView.setContentDescription(s);

        // Now, figure out how to announce to the listener
        if (textView.isAccessibilityFocused()) {
            textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        } else {
            textView.announceForAccessibility(s);
        }
    }

    /**
     * Only the final text is needed, so these callbacks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int before, int start, int count) {}
}
