/*
 * A horizontal row of icon tabs, with a separator view between each neighbouring pair, that both
 * drives and mirrors a ViewPager. The tabs list holds only the icons, so a list index equals a
 * page index even though separators are child views too. Clicks move the pager, and the owner
 * reports page changes back through setSelectedTab.
 */
package com.facebook.oxygen.appmanager.internal.ui;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.R;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class PagerTabs extends LinearLayout implements View.OnClickListener {

    private ViewPager viewPager = null;
    private ArrayList<ImageView> tabs = Lists.newArrayList();

    public PagerTabs(Context context) {
        super(context);
    }

    public PagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public PagerTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTab(int drawable) {
        // if this is the first tab, select it
        boolean active = tabs.isEmpty();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Separators are inflated straight into this layout, before every tab except the first.
        if (!active) {
            inflater.inflate(R.layout.pager_tab_separator, this);
        }

        // The tab is not attached here because inflate would then return this layout instead of
        // the ImageView.
        ImageView image = (ImageView)inflater.inflate(R.layout.pager_tab_item, this, false);
        image.setImageResource(drawable);
        image.setSelected(active);
        image.setOnClickListener(this);

        tabs.add(image);
        addView(image);
    }

    private ImageView getTab(int index) {
        return tabs.get(index);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setSelectedTab(int previous, int current) {
        if (previous == current) {
            return;
        }
        // The first tab starts selected, so an unset previous of -1 stands for tab 0. For example,
        // (-1, 0) clears tab 0 and then reselects it.
        if (previous == -1) {
            previous = 0;
        }
        getTab(previous).setSelected(false);
        getTab(current).setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Clicks before setViewPager is called, or on a view that is not a tab, are ignored.
        if (viewPager != null && tabs.contains(v)) {
            viewPager.setCurrentItem(tabs.indexOf(v));
        }
    }
}
