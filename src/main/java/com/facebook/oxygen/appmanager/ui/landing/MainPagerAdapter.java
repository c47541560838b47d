package com.facebook.oxygen.appmanager.ui.landing;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the landing screen's view pager; tab i of the action bar shows page i. The landing
 * code names no page of its own, so the list starts empty.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

  private final Resources resources;
  private final List<Integer> titleResIds = new ArrayList<>();
  private final List<Fragment> pages = new ArrayList<>();

  public MainPagerAdapter(FragmentManager fragmentManager, Resources resources) {
    super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.resources = resources;
  }

  @Override
  public Fragment getItem(int position) {
    return pages.get(position);
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  public int getTabCount() {
    return getCount();
  }

  public CharSequence getTabTitle(int position) {
    return resources.getText(titleResIds.get(position));
  }
}
