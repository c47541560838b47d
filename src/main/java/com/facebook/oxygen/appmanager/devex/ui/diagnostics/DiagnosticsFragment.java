/*
 * Drives a diagnostics screen that writes a diagnostics dump to a text file, shows the file's
 * location and size, and lets the user share the file, copy its path, or pass it to the release
 * protocol client. Button clicks go through small listener classes back into generateReport,
 * uploadReport and shareReport. Generation and upload run as callables on the background executor.
 * Their outcomes reach GenerateReportCallback or UploadCallback through a fluent callback built
 * with attachedTo(this) and dropIfDetached(). All view updates are posted as runnables to the UI
 * executor. The reportFile field is the shared state: it stays null until createReportFile runs,
 * and the summary, share and copy-path steps all read it.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.diagnostics.DiagnosticsDumper;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class DiagnosticsFragment extends InjectableFragment {

  TextView statusView;
  TextView diagnosticsContentView;
  Button shareDiagnosticsButton;
  Button copyReportPathButton;
  private Button reportLocallyButton;
  private Button reportToServerButton;

  final Provider<Context> contextProvider = InjectorRegistry.getLazy(BindingKeys.CONTEXT, this);
  private final Provider<FluentCallbacks> callbackProvider = InjectorRegistry.getLazy(BindingKeys.FLUENT_CALLBACKS_ID, this);
  private final Provider<ListeningExecutorService> listeningExecutor = InjectorRegistry.getLazy(BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<DiagnosticsDumper> pathStore = InjectorRegistry.getLazy(BindingKeys.DIAGNOSTICS_DUMPER_ID, this);
  private final Provider<ExecutorService> executorProvider = InjectorRegistry.getLazy(BindingKeys.UI_EXECUTOR, this);
  final Provider<ReleaseProtocolClient> uploader = InjectorRegistry.getLazy(BindingKeys.RELEASE_PROTOCOL_CLIENT, this);

  /**
   * Set by createReportFile on a background thread. Null means no report was written yet:
   * buildReportSummary then shows File not generated, and ShareReportRunnable does nothing.
   */
  File reportFile;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diagnostics, container, false);
    statusView = (TextView) findView(view, R.id.status);
    reportLocallyButton = (Button) findView(view, R.id.report_locally);
    shareDiagnosticsButton = (Button) findView(view, R.id.share_diagnostics);
    reportToServerButton = (Button) findView(view, R.id.report_to_server);
    diagnosticsContentView = (TextView) findView(view, R.id.diagnostics_content);
    copyReportPathButton = (Button) findView(view, R.id.copy_report_path);
    // Listeners for report, upload and share are wired here. The copy-path button gets its
    // listener only later, in showCopyPathButton, once a report path exists.
    reportLocallyButton.setOnClickListener(new GenerateReportClickListener(this));
    reportToServerButton.setOnClickListener(new UploadClickListener(this));
    shareDiagnosticsButton.setOnClickListener(new ShareClickListener(this));
    return view;
  }

  /**
   * Posts a status line, then submits GenerateFileCallable to the background executor.
   * GenerateReportCallback receives the outcome, so reportFile is already set when its onSuccess
   * reads it.
   */
  void generateReport() {
    showStatus("Started report generation..\n");
    callbackProvider.get()
        .createBuilder(createGenerateFuture())
        .named("callback_dump_to_file")
        .attachedTo(this)
        .dropIfDetached()
        .build()
        .addCallback(new GenerateReportCallback(this));
  }

  /**
   * Writes the dump into the app's external Downloads files directory under a fixed file name, so
   * every run targets the same file. Both background callables call this method, one for
   * generation and one for upload.
   */
  final void createReportFile() throws IOException {
    File filePath = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

    reportFile = new File(filePath, "appmanager_diagnostics_output.txt");
    pathStore.get().dumpToFile(reportFile.getCanonicalPath());
  }

  private ListenableFuture<Void> createGenerateFuture() {
    return listeningExecutor.get().submit(new GenerateFileCallable(this));
  }

  /**
   * Text changes go through the UI executor rather than touching statusView directly, which lets
   * the background callbacks call this method.
   */
  void showStatus(final String text) {
    executorProvider.get().execute(new SetStatusTextRunnable(this, text));
  }

  final void showShareButton() {
    executorProvider.get().execute(new ShowShareButtonRunnable(this));
  }

  final void showCopyPathButton() {
    // The listener is set before the show runnable is posted, so the button carries the current
    // path once it is visible. If the canonical path cannot be resolved, a toast appears and the
    // button is left as it was.
    try {
      final String reportPath = reportFile.getCanonicalPath();
      copyReportPathButton.setOnClickListener(new CopyPathClickListener(this, reportPath));
      executorProvider.get().execute(new ShowCopyButtonRunnable(this));
    } catch (IOException e) {
      Toast.makeText(contextProvider.get(), "Something went wrong", Toast.LENGTH_LONG).show();
    }
  }

  final void refreshReportContent() {
    executorProvider.get().execute(new ShowReportContentRunnable(this));
  }

  final String buildReportSummary() {
    // Size is the byte count divided by 1024, shown with two decimals. For example, 3072 bytes
    // gives File size: 3.00 KB and 1536 bytes gives 1.50 KB. An IOException while resolving the
    // path yields Load Data Error instead.
    try {
      return reportFile == null
          ? "File not generated"
          : StringUtils.format(
          "File place: %s\nFile size: %.2f KB",
          reportFile.getCanonicalPath(),
          reportFile.length() * 1.0 / 1024);
    } catch (IOException e) {
      return "Load Data Error";
    }
  }

  @SuppressLint("BadMethodUse-androidx.fragment.app.Fragment.startActivity")
  final void shareReport() {
    executorProvider.get().execute(new ShareReportRunnable(this));
  }

  /**
   * Follows the same flow as generateReport. The difference is that UploadReportCallable
   * regenerates the file before producing a string, which UploadCallback shows as the track ID.
   */
  final void uploadReport() {
    showStatus("Begin to upload to Server");
    callbackProvider.get()
        .createBuilder(createUploadFuture())
        .named("callback_upload_to_server")
        .attachedTo(this)
        .dropIfDetached()
        .build()
        .addCallback(new UploadCallback(this));
  }

  private ListenableFuture<String> createUploadFuture() {
    return listeningExecutor.get().submit(new UploadReportCallable(this));
  }

  /**
   * Puts the path on the system clipboard as plain text labelled OutputFilePath, then confirms
   * with a toast.
   */
  void copyToClipboard(String reportPath) {
    ClipboardManager clipboard = (ClipboardManager) contextProvider.get().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("OutputFilePath", reportPath);
    clipboard.setPrimaryClip(clip);
    Toast.makeText(contextProvider.get(), "Copied", Toast.LENGTH_LONG).show();
  }
}
