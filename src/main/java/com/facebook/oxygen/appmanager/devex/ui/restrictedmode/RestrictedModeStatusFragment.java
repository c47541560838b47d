/*
 * Shows the raw contents of the unrestricted.mode file from the app's restricted_mode directory.
 * On each resume the text view shows a loading message, and a StatusReader reads the file on the
 * background executor. A StatusCallback on the UI executor then puts the text or the failure into
 * the view. statusView is set in onCreateView and must exist before onResume runs.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

public class RestrictedModeStatusFragment extends InjectableFragment {
  private final Provider<Context> context =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this);
  private final Provider<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<ExecutorService> executor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);

  TextView statusView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_restricted_mode_status, container, false);
    statusView = (TextView) findView(view, R.id.status);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // This placeholder stays until the callback replaces it, and each resume starts a new read.
    statusView.setText("Loading...");
    loadStatus();
  }

  private void loadStatus() {
    // Passing the UI executor means the callback updates the view on that executor, not on the
    // background thread that read the file.
    Futures.addCallback(
        listeningExecutor.get().submit(new StatusReader(this)),
        new StatusCallback(this),
        executor.get());
  }

  final String readStatusFile() throws IOException {
    File dir = context.get().getDir("restricted_mode", 0);
    File statusFile = new File(dir, "unrestricted.mode");

    // A missing file comes back as text rather than an exception, so only real read errors reach
    // onFailure.
    if (!statusFile.exists()) {
      return "< file is missing>";
    }

    return Files.toString(statusFile, Charset.defaultCharset());
  }
}
