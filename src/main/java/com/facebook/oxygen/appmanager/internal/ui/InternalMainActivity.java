/*
 * Shows two pages, a packages list and a preference list, in a ViewPager with an icon tab strip.
 * Fragments and tabs are added in the same order, so page index i always matches tab index i.
 * onPageSelected keeps the highlighted tab in step with the page.
 */
package com.facebook.oxygen.appmanager.internal.ui;

import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;

import com.facebook.R;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.appmanager.devex.ui.inspect.PackagesFragment;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;

public class InternalMainActivity extends AuditedFragment
    implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private PagerTabs tabStrip;
    private InternalPagerAdapter pagerAdapter;

    /**
     * -1 means no page has been selected yet. PagerTabs treats it as tab 0, which starts out
     * selected.
     */
    private int currentPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.internal_main_activity);

        viewPager = (ViewPager)findViewById(R.id.pager);
        tabStrip = (PagerTabs)findViewById(R.id.tab_strip);

        pagerAdapter = new InternalPagerAdapter(this);
        pagerAdapter.addFragment(PackagesFragment.class);
        tabStrip.addTab(android.R.drawable.ic_menu_compass);
        pagerAdapter.addFragment(PreferenceListFragment.class);
        tabStrip.addTab(android.R.drawable.ic_menu_preferences);

        viewPager.setAdapter(pagerAdapter);
        // Setting the limit to the page count keeps every page alive while it is off screen.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabStrip.setViewPager(viewPager);
        viewPager.setOnPageChangeListener(this);

        viewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        int previous = currentPosition;
        currentPosition = i;

        // Example: moving from page 0 to page 1 calls setSelectedTab(0, 1), which clears tab 0 and
        // highlights tab 1.
        tabStrip.setSelectedTab(previous, currentPosition);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
