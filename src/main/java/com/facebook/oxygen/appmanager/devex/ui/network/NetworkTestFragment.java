/*
 * Debug fragment that runs release queries in a loop on a background thread and lists each
 * outcome. The start and stop buttons call startTests and stopTests, and a seek bar sets the pause
 * between requests. The worker thread runs runTestLoop until its own AtomicBoolean is cleared.
 * Results are appended under the fragment's lock, and every view change is posted through the
 * injected UI executor. StatusTextRunnable updates the status line, and RefreshResultsRunnable
 * copies results into the adapter under the same lock.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debug screen that repeatedly sends release queries and lists the outcomes.
 */
public class NetworkTestFragment extends InjectableFragment {

  private static final Class<?> logTag = NetworkTestFragment.class;

  TextView statusText;

  /**
   * setStatus and refreshResults use this executor, so updates coming from the test thread are
   * posted instead of touching views from that thread.
   */
  private final Provider<ExecutorService> executor =
      InjectorRegistry.getProvider(BindingKeys.UI_EXECUTOR, this);

  private final Provider<ReleaseProtocolClient> requestClient =
      InjectorRegistry.getProvider(BindingKeys.RELEASE_PROTOCOL_CLIENT, this);

  private final Provider<ReleaseFilterFactory> queryProvider =
      InjectorRegistry.getProvider(BindingKeys.RELEASE_FILTER_FACTORY, this);

  private final Provider<CompressionRegistry> compressionProvider =
      InjectorRegistry.getProvider(BindingKeys.COMPRESSION_REGISTRY, this);

  private final Provider<LayoutInflater> layoutInflater =
      InjectorRegistry.getProvider(BindingKeys.LAYOUT_INFLATER, this);

  private ListView resultList;
  private SeekBar delaySeekBar;
  TextView delayStatusText;
  private Button startButton;
  private Button stopButton;

  /**
   * Shared between the test thread and the UI. It is written only inside the synchronized record
   * methods and read by RefreshResultsRunnable while holding the fragment's monitor.
   */
  final List<TestResult> results = new ArrayList<>();
  final ResultAdapter adapter = new ResultAdapter();
  /**
   * Pause in seconds between successful requests. The seek bar listener writes it and the test
   * thread reads it, so it is held in an AtomicInteger.
   */
  final AtomicInteger delaySeconds = new AtomicInteger();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_network_list, container, false);
    statusText = (TextView) findView(root, R.id.status);
    resultList = (ListView) findView(root, R.id.list);
    delaySeekBar = (SeekBar) findView(root, R.id.delay);
    delayStatusText = (TextView) findView(root, R.id.delay_status);
    startButton = (Button) findView(root, R.id.start);
    stopButton = (Button) findView(root, R.id.stop);
    resultList.setAdapter(adapter);

    startButton.setOnClickListener(new StartClickListener(this));

    stopButton.setOnClickListener(new StopClickListener(this));

    delaySeekBar.setOnSeekBarChangeListener(new DelaySeekBarListener(this));

    // The seek bar listener fires only on changes, so the starting position is copied here to seed
    // both the delay and its label.
    delaySeconds.set(delaySeekBar.getProgress());
    delayStatusText.setText(delaySeconds + "s");

    return root;
  }

  @Override
  public void onDestroyView() {
    // Clears the running flag before the views are destroyed, so the worker loop ends within about
    // a second.
    stopTests();
    super.onDestroyView();
  }

  private void setStatus(String message) {
    executor.get().execute(new StatusTextRunnable(this, message));
  }

  /**
   * Stops any earlier run first, then creates a fresh flag for the new thread. An old loop still
   * holds its own flag, which stopTests has set false, so an old loop and a new loop never share
   * one flag.
   */
  synchronized void startTests() {
    stopTests();
    running = new AtomicBoolean(true);
    // StartTestsRunnable reads fragment.running when the thread begins and hands that object to
    // runTestLoop.
    Thread thread = new Thread(new StartTestsRunnable(this));
    thread.start();
    setStatus("Started!");
  }

  AtomicBoolean running;

  /**
   * Sets the current flag false and drops it. When no run is active, the call only updates the
   * status text.
   */
  final synchronized void stopTests() {
    if (running != null) {
      running.set(false);
      running = null;
    }
    setStatus("Stopped!");
  }

  /**
   * numTests counts successful requests and tries counts failures; both feed the status line.
   */
  void runTestLoop(AtomicBoolean running) {
    int numTests = 0;
    boolean didPreviousSucceed = true;
    int tries = 0;
    while (running.get()) {
      // Wait only after a successful request; failures are retried at once
      if (didPreviousSucceed && numTests > 0) {
        // Counts down one second at a time and checks the flag after each second, so a stop ends
        // the wait within about a second. A delay of 0 skips the wait.
        for (int i = delaySeconds.get(); i > 0 && running.get(); i--) {
          SystemClock.sleep(1000L);
          setStatus(i + "s until try #" + numTests);
        }
      }
      // Checked again because a stop may arrive during the countdown.
      if (!running.get()) {
        break;
      }
      try {
        // Builds a debug-flow query with the first-party filters, the supported compression
        // algorithms and no package filter. A normal return from fetchReleases counts as success,
        // and any Throwable counts as failure.
        ImmutableList filters = queryProvider.get().getFirstPartyFilters();
        final ReleaseQuery query = ReleaseQuery
            .newBuilder()
            .setFlow(ProtocolConstants.ReleaseQueryFlow.DEBUG)
            .setCompressions(compressionProvider.get().getSupportedAlgorithms())
            .setFilters(filters)
            .setUsePackageFilter(false)
            .build();
        requestClient.get().fetchReleases(query);
        // Results are recorded only while the run is active, so a request that finishes after a
        // stop leaves the list unchanged.
        if (running.get()) {
          recordSuccess();
        }
        numTests++;
        didPreviousSucceed = true;
      } catch (Throwable e) {
        tries++;
        if (running.get()) {
          recordFailure(e);
        }
        didPreviousSucceed = false;
      }
      if (running.get()) {
        setStatus("Did " + numTests + " tests. Failed: " + tries);
      }
    }
  }

  /**
   * Collapses consecutive successes into one row whose attempt field counts them. For example,
   * after [failure, success(2)] another success replaces the last row with success(3). After a
   * failure, a new success row with attempt 1 is added.
   */
  private synchronized void recordSuccess() {
    if (results.isEmpty()) {
      results.add(new TestResult(true, 1, "success"));
      refreshResults();
      return;
    }
    TestResult previous = results.get(results.size() - 1);
    if (previous.success) {
      results.remove(results.size() - 1);
      results.add(new TestResult(true, previous.attempt + 1, "success"));
    } else {
      results.add(new TestResult(true, 1, "success"));
    }
    refreshResults();
  }

  private synchronized void recordFailure(Throwable e) {
    DebugLogger.error(logTag, e, "Failed a network request.");
    // Each failure gets its own row, with attempt 1 and the throwable's text as the message.
    results.add(new TestResult(false, 1, e.toString()));
    refreshResults();
  }

  /**
   * Posts the copy to the UI executor instead of changing the adapter from the test thread.
   */
  private void refreshResults() {
    executor.get().execute(new RefreshResultsRunnable(this));
  }

  private static class TestResult {
    private final boolean success;
    private final int attempt;
    private final String message;

    public TestResult(boolean success, int attempt, String message) {
      this.success = success;
      this.attempt = attempt;
      this.message = message;
    }
  }

  /**
   * Keeps its own copy of the rows, replaced whole by setItems, so the list view reads the copy
   * and not the shared results list.
   */
  class ResultAdapter extends BaseAdapter {
    private final List<TestResult> items = new ArrayList<>();

    private ResultAdapter() {}

    public void setItems(List<TestResult> items) {
      this.items.clear();
      this.items.addAll(items);
      notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
      return itemAt(position);
    }

    @Override
    public int getCount() {
      return this.items.size();
    }

    public TestResult itemAt(int position) {
      return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A row view is inflated only when none is passed in for reuse; reused views just get new
      // text.
      if (convertView == null) {
        LayoutInflater inflater = layoutInflater.get();
        convertView = inflater.inflate(R.layout.item_network_list, parent, false);
      }
      TextView message = (TextView) convertView.findViewById(R.id.text);
      TestResult item = itemAt(position);
      // Shows the message followed by the attempt count in parentheses, for example success(3).
      message.setText(item.message + "(" + item.attempt + ")");
      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
  }

}
