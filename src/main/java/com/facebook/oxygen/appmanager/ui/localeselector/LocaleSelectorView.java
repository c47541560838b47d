/*
 * Compound LinearLayout that inflates the locale selector layout into itself. It exposes setters
 * for the two language option labels and for the click handlers of those options and of the
 * more-languages entry. Both constructors run bindViews, which finds the child TextViews, scales
 * their text to their height and marks the more-languages entry as a button for accessibility.
 */
package com.facebook.oxygen.appmanager.ui.localeselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.oxygen.appmanager.ui.accessibility.AccessibilityRoleUtil;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;

public class LocaleSelectorView extends LinearLayout {

    private View root;
    private TextView firstLanguageOption;
    private TextView secondLanguageOption;
    private TextView moreLanguages;
    private TextView altLocaleDot1;
    private TextView altLocaleDot2;

    public LocaleSelectorView(final Context context) {
        super(context);
        bindViews();
    }

    public LocaleSelectorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    private void bindViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated layout to this view. root is therefore
        // this LinearLayout, and findViewById searches its new children.
        root = inflater.inflate(
            ResourceIds.LayoutRes.locale_selector,
            this);

        this.firstLanguageOption = (TextView) root.findViewById(ResourceIds.IdRes.first_language_option);
        this.secondLanguageOption = (TextView) root.findViewById(ResourceIds.IdRes.second_language_option);
        this.moreLanguages = (TextView) root.findViewById(ResourceIds.IdRes.more_languages);
        this.altLocaleDot1 = (TextView) root.findViewById(ResourceIds.IdRes.alt_locale_selector_dot_1);
        this.altLocaleDot2 = (TextView) root.findViewById(ResourceIds.IdRes.alt_locale_selector_dot_2);
        // Styling runs after all lookups because every scaled view reference must already be set.
        applyTextStyles();

        // Only the more-languages entry gets the button role; the option labels keep their default
        // role.
        AccessibilityRoleUtil.setAccessibilityRole(moreLanguages, AccessibilityRoleUtil.AccessibilityRole.BUTTON);
    }

    private void applyTextStyles() {
        ViewScaler.scaleTextByHeight(getContext(), firstLanguageOption);
        ViewScaler.scaleTextByHeight(getContext(), secondLanguageOption);
        ViewScaler.scaleTextByHeight(getContext(), moreLanguages);
        ViewScaler.scaleTextByHeight(getContext(), altLocaleDot1);
        ViewScaler.scaleTextByHeight(getContext(), altLocaleDot2);
    }

    public void setFirstLanguageOptionText(final String firstLangName) {
        // The setters rely on bindViews having set the fields, which both constructors do before
        // returning.
        this.firstLanguageOption.setText(firstLangName);
    }

    public void setFirstLanguageOptionOnClickListener(final View.OnClickListener action) {
        this.firstLanguageOption.setOnClickListener(action);
    }

    public void setSecondLanguageOptionText(final String secondLangName) {
        this.secondLanguageOption.setText(secondLangName);
    }

    public void setSecondLanguageOptionOnClickListener(final View.OnClickListener action) {
        this.secondLanguageOption.setOnClickListener(action);
    }

    public void setMoreLanguageOptionOnClickListener(final View.OnClickListener action) {
        this.moreLanguages.setOnClickListener(action);
    }


}
