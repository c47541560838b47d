/*
 * Builds a developer screen that lists installed packages whose names contain "facebook" or
 * "instagram" and reinstalls each from its own APK, once or twenty times. Installs run on a cached
 * thread pool, either through InstallerClient (InstallTask) or by binding the installer service
 * (DirectInstallConnection, then BinderInstallTask), chosen by a checkbox. Worker threads share
 * installCounter and resultMessage with the UI and never touch views. Instead they call
 * refreshAsync, which posts refreshPackages to the UI executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.installer.ipc.InstallerService;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A developer screen that lists the installed Facebook and Instagram packages and reinstalls
 * them from their own APKs through the installer.
 */
public class InstallerFragment extends InjectableFragment {

  /**
   * Class object used as the log tag by this fragment and the install tasks.
   */
  static final Class<?> LOG_TAG = InstallerFragment.class;

  private final Provider<PackageManager> packageManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  private final Provider<Executor> executorProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);

  final Provider<InstallerClient> installerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_CLIENT, this);
  private TextView summaryView;
  private TextView resultView;
  private CheckBox installTypeCheckBox;
  private Button refreshButton;
  private ListView packageList;

  private PackageAdapter packageAdapter;
  private Executor executor;
  /**
   * Number of installs in flight, raised and lowered from worker threads and shown in the summary
   * line; it is atomic because several tasks update it at once.
   */
  AtomicInteger installCounter;
  /**
   * Application context, used for both bindService and unbindService so that each binding is
   * released on the context that made it.
   */
  Context appContext;

  /**
   * Latest result text, written by showResult from any thread and read by refreshPackages; it
   * starts empty, so the result view is blank until the first report.
   */
  private final AtomicReference<String> resultMessage = new AtomicReference<>("");

  boolean useInstallerService = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.packageAdapter = new PackageAdapter(getContext());
    // A cached pool starts a new thread whenever none is idle, so twenty queued installs can all
    // run at once.
    this.executor = Executors.newCachedThreadPool();
    this.installCounter = new AtomicInteger();
    this.appContext = getContext().getApplicationContext();
  }
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View root =
        inflater.inflate(R.layout.fragment_installer, container, false);

    summaryView = (TextView) findView(root, R.id.summary);
    resultView = (TextView) findView(root, R.id.result);
    installTypeCheckBox = (CheckBox) findView(root, R.id.install_type);
    refreshButton = (Button) findView(root, R.id.refresh);
    packageList = (ListView) findView(root, R.id.packages);

    packageList.setAdapter(packageAdapter);

    installTypeCheckBox.setChecked(useInstallerService);

    installTypeCheckBox.setOnCheckedChangeListener(new InstallTypeListener(this));
    refreshButton.setOnClickListener(new RefreshClickListener(this));

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshPackages();
  }

  /**
   * Must run on the UI thread because it touches the adapter and text views; background code
   * reaches it through refreshAsync.
   */
  final void refreshPackages() {
    List<PackageInfo> installedPackages =
        packageManagerProvider.get().getInstalledPackages(0);
    List<PackageInfo> targetPackages = Lists.newArrayList();
    for (PackageInfo packageInfo : installedPackages) {
      // This is a plain substring match, so any name containing either word, such as
      // com.facebook.katana, is listed.
      if (packageInfo.packageName.contains("facebook")
          || packageInfo.packageName.contains("instagram")) {
        targetPackages.add(packageInfo);
      }
    }

    Collections.sort(targetPackages, new PackageComparator(this));
    packageAdapter.clear();
    packageAdapter.addAll(targetPackages);

    summaryView.setText("counter: " + installCounter.get());
    resultView.setText(resultMessage.get());
  }

  final void refreshAsync() {
    executorProvider.get().execute(new RefreshTask(this));
  }


  private void showMessage(String template, Object... objects) {
    showResult(null, template, objects);
  }

  /**
   * Logs at warn level, then stores the formatted message. With a throwable, its toString is
   * appended after a newline, e.g. "Failed to install /data/app/x.apk" followed by the exception
   * on the next line. The trailing refreshAsync puts the text on screen, since callers are usually
   * worker threads.
   */
  void showResult(Throwable throwable, String template, Object... objects) {
    DebugLogger.warn(LOG_TAG, throwable, template, objects);
    String message = StringUtils.format(template, objects);
    if (throwable == null) {
      resultMessage.set(message);
    } else {
      resultMessage.set(StringUtils.format("%s\n%s", message, throwable));
    }
    refreshAsync();
  }

  void installPackage(PackageInfo packageInfo) {
    // publicSourceDir gives the path of the package's installed APK, and that file is what gets
    // reinstalled.
    String packagePath = packageInfo.applicationInfo.publicSourceDir;

    DebugLogger.debug(LOG_TAG, "Installing %s", packagePath);
    if (useInstallerService) {
      bindAndInstall(packagePath);
    } else {
      installInBackground(packagePath);
    }
  }

  private void installInBackground(String packagePath) {
    String packageName = appContext.getPackageName();
    executor.execute(new InstallTask(this, packagePath, packageName));
  }

  @Deprecated
  private void bindAndInstall(String packagePath) {
    // Each install gets a new connection and therefore a new binding; BinderInstallTask unbinds it
    // once the install finishes.
    ServiceConnection connection = new DirectInstallConnection(this, packagePath);

    Intent intent = InstallerContract.createBindIntent();
    // When bindService returns false no callback follows, so the failure is only reported as a
    // message and the counter is never touched.
    if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      showMessage("Failed to bind to installer service");
    }
  }

  /**
   * Base for service connections that install once bound; subclasses supply installWith, which
   * runs on a worker thread with the bound service.
   */
  abstract class InstallerConnection implements ServiceConnection {
    final InstallerFragment fragment = InstallerFragment.this;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // onServiceConnected is delivered on the main thread, so the blocking install is handed to
      // the thread pool.
      executor.execute(new BinderInstallTask(this, iBinder));
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // No op
    }

    public abstract void installWith(InstallerService service);
  }

  class PackageAdapter extends ArrayAdapter<PackageInfo> {
    final InstallerFragment fragment = InstallerFragment.this;

    public PackageAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.item_installer_list, parent, false);
      }

      // Lookup view for data population
      TextView packageNameView = (TextView) convertView.findViewById(R.id.package_name);
      Button   installButton = (Button) convertView.findViewById(R.id.install);
      Button   installx20Button  = (Button) convertView.findViewById(R.id.installx20);

      PackageInfo packageInfo = getItem(position);

      // Populate the data into the template view using the data object
      packageNameView.setText(packageInfo.packageName);
      // This app and the installer package get a half-transparent red background and every other
      // row gets green; an alpha of 128 is about half opacity.
      if (packageInfo.packageName.equals(getContext().getPackageName())
          || packageInfo.packageName.equals(SdkConstants.INSTALLER_PACKAGE)) {
        convertView.setBackgroundColor(Color.argb(128, 255, 0, 0));
      } else {
        convertView.setBackgroundColor(Color.argb(128, 0, 255, 0));
      }

      // Listeners are set on every call because a recycled convertView may still carry listeners
      // bound to a different package.
      installButton.setOnClickListener(new InstallClickListener(this, packageInfo));

      installx20Button.setOnClickListener(
          new InstallAllClickListener(this, packageInfo));

      return convertView;
    }
  }
}
