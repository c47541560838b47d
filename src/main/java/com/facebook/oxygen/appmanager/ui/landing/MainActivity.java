/*
 * Builds the landing screen. A ViewPager is filled by MainPagerAdapter, and its pages are kept in
 * step with action-bar tabs in both directions. A preference flag decides whether a first-run info
 * dialog appears, and an analytics event records whether it did. The options menu opens the
 * privacy policy, the third-party notices or an info dialog. onCreate must resolve navigator,
 * analytics and prefs before anything reads them.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.facebook.R;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.appmanager.common.prefs.SharedPreferencesProvider;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.settings.AboutLicenseActivity;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class MainActivity extends AuditedFragment {

  @Inject
  ActivityNavigator navigator;

  @Inject
  AnalyticsLogger analytics;

  // Used for checking the state of nux
  @Inject
  SharedPreferences prefs;

  // ViewPager to hold the list of fragments
  ViewPager viewPager;

  /**
   * Stores the three dependencies; the static injectMembers helper calls it with objects built
   * from this activity's injector.
   */
  void inject(
      ActivityNavigator activityLauncher,
      AnalyticsLogger analytics,
      SharedPreferences sharedPreferences) {
    this.navigator = activityLauncher;
    this.analytics = analytics;
    this.prefs = sharedPreferences;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before showNuxIfNeeded at the end of onCreate, because that method reads prefs.
    injectMembers(MainActivity.class, this);
    injectMembers(MainActivity.class, this);

    // Create an adapter for the view pager
    MainPagerAdapter fragmentPagerAdapter =
        new MainPagerAdapter(getSupportFragmentManager(), getResources());

    // The layout is set before findViewById, since before setContentView the view_pager lookup
    // returns null and setAdapter would fail.
    setContentView(R.layout.activity_main);

    // Config the view pager and add onPageChangeListener to keep the tabs in sync
    viewPager = (ViewPager) findViewById(R.id.view_pager);
    viewPager.setAdapter(fragmentPagerAdapter);
    viewPager.setOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {

          @Override
          public void onPageSelected(int position) {
            // A swipe selects the tab with the same index, which holds because tabs are added in
            // adapter order below.
            MainActivity.this.getActionBar().setSelectedNavigationItem(position);
          }

          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

          @Override
          public void onPageScrollStateChanged(int state) {}
        });

    final ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    // Occupy tab's place with the tab title
    ActionBar.TabListener tabListener = new ActionBar.TabListener() {

      @Override
      public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab index is used directly as the page index.
        viewPager.setCurrentItem(tab.getPosition());
      }

      @Override
      public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

      @Override
      public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    };
    // Adds one tab per adapter entry, titled getTabTitle(i); with three entries, tapping tab 1
    // shows page 1.
    for (int i = 0; i < fragmentPagerAdapter.getTabCount(); i++) {
      actionBar.addTab(
          actionBar.newTab().setText(fragmentPagerAdapter.getTabTitle(i)).setTabListener(tabListener));
    }

    // Show the nux dialog (the first run on launch of app manager)
    boolean nuxShown = showNuxIfNeeded();
    // Logged on every onCreate, whether or not the dialog appeared.
    logNuxShown(nuxShown);
  }

  // display the nux dialog if needed
  // return the state if nux dialog is shown
  private boolean showNuxIfNeeded() {
    // check if nux is seen
    boolean hasSeenNux = prefs.getBoolean("/oxygen/app_manager/nux_seen", false);
    // The flag defaults to false, so a missing key counts as unseen and the dialog shows; the
    // return value is true exactly when it was shown.
    if (!hasSeenNux) {
      // show nux dialog
      InfoDialog nux = new InfoDialog(this);
      nux.show();
    }
    // tell if a dialog is shown
    return !hasSeenNux;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.setting_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // Only this branch consumes the selection by returning true; the other two branches still fall
    // through to super after acting, as do unknown items.
    if (id == R.id.settings_menu_item_data_policy) {
      // Opens the policy URL through an implicit ACTION_VIEW intent, so any matching app may
      // handle it.
      intent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
      navigator.startActivity(this, intent);
      return true;
    } else if (id == R.id.settings_menu_item_third_party) {
      // Explicit intent to the in-app notices screen, started through startOwnActivity rather than
      // startActivity.
      Intent startAboutLicense = new Intent(this, AboutLicenseActivity.class);
      navigator.startOwnActivity(this, startAboutLicense);
    } else if (id == R.id.settings_menu_item_about) {
      // About reuses the same InfoDialog shown on first run.
      InfoDialog aboutDialog = new InfoDialog(this);
      aboutDialog.show();
    }
    return super.onOptionsItemSelected(item);
  }

  // log to analytics to record the state of whether nux shown
  private void logNuxShown(boolean isNuxShown) {
    // Only sampled events get the nux_shown parameter and are sent; unsampled ones are dropped
    // here.
    EventBuilder event = analytics.log(AppManagerEvents.UiEvents.mainOpened);
    if (event.isSampled()) {
      event.addParam("nux_shown", isNuxShown);
      event.log();
    }
  }

  /**
   * The context serves both as the object to fill and as the source of the injector.
   */
  private static <T extends Context> void injectMembers(Class<T> clazz, T context) {
    injectMembers(clazz, context, context);
  }

  // Resolves the injected dependencies from the context's injector
  private static void injectMembers(Class clazz, Object instance, Context context) {
    // Builds each dependency from the context's injector and casts instance to MainActivity, so
    // passing any other type throws ClassCastException.
    InjectionContext injector = ServiceLocator.get(context);
    ((MainActivity) instance)
        .inject(
            ActivityNavigator.createInstance(injector, null),
            AnalyticsLogger.createInstance(injector, null),
            (SharedPreferences) SharedPreferencesProvider.getSharedPreferences(injector));
  }
}
