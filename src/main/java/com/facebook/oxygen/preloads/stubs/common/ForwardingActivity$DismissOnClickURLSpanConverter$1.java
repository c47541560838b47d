/*
 * URL span whose click first opens the link through URLSpan's own handling. It then calls
 * onSpanClicked on the converter's activity and finishes that activity, in that order.
 */
package com.facebook.oxygen.preloads.stubs.common;

import android.text.style.URLSpan;
import android.view.View;

class ForwardingActivity$DismissOnClickURLSpanConverter$1 extends URLSpan {
    final DismissOnClickURLSpanConverter converter;

    ForwardingActivity$DismissOnClickURLSpanConverter$1(DismissOnClickURLSpanConverter converter, String span) {
        super(span);
        this.converter = converter;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
        this.converter.activity.onSpanClicked();
        this.converter.activity.finish();
    }
}
