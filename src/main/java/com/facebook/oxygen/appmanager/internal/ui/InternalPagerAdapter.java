/*
 * Backs the internal screens' pager with a list of fragment classes. Pages appear in the order
 * addFragment was called, and each fragment is built by reflection when the pager asks for that
 * position.
 */
package com.facebook.oxygen.appmanager.internal.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;

/** The pages of {@link InternalMainActivity}: one fragment a page, made from its class. */
public class InternalPagerAdapter extends FragmentPagerAdapter {

    private final List<Class<? extends Fragment>> fragments = new ArrayList<>();

    public InternalPagerAdapter(FragmentActivity activity) {
        // Only the visible page's fragment is moved to the resumed state.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Class<? extends Fragment> fragmentClass) {
        fragments.add(fragmentClass);
        // Tells the pager that the page count changed, so the new page becomes reachable.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // The class needs a public no-argument constructor; a reflection failure is rethrown
            // unchecked.
            return fragments.get(position).newInstance();
        } catch (ReflectiveOperationException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
