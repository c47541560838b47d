/*
 * Debug screen that lists blacklist entries from BlacklistManager and lets the user add or remove
 * them. Storage work runs on the background executor through small Runnable tasks in this package:
 * LoadItemsTask, AddItemTask, RemoveItemTask and SchedulerSyncTask. The adapter's item list is
 * only replaced by ReplaceItemsTask, which runs on the UI executor. Each add or remove ends in
 * reloadBlacklist, which asks the scheduler to sync gatekeeper and QE and reloads every entry, so
 * the list shows what is stored rather than a local edit.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.scheduler.UpdateSchedulerUseCase;
import com.facebook.oxygen.appmanager.update.blacklist.BlacklistManager;
import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;
import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistReason;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BlacklistFragment extends InjectableFragment {

  private Button refreshButton;
  private Button addButton;
  private ListView listView;
  /**
   * Created once with the fragment and kept across view recreation. Its item list is the only copy
   * the ListView reads.
   */
  private final BlacklistAdapter adapter = new BlacklistAdapter();
  private final Provider<ListeningExecutorService> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<ExecutorService> executorService =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);
  /**
   * Package-visible so the tasks in this package can reach the BlacklistManager. Unlike the other
   * providers, it is requested without passing this fragment.
   */
  final Provider<BlacklistManager> blacklistProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BLACKLIST_MANAGER);

  /**
   * Package-visible for SchedulerSyncTask.
   */
  final Provider<UpdateSchedulerUseCase> schedulerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_PERIODIC_CHECK, this);

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    final View view = inflater.inflate(
        ResourceIds.LayoutRes.fragment_blacklist_list, container, false);
    // Requires the hosting activity to have an action bar.
    getActivity().getActionBar().setTitle("Blacklist");
    refreshButton = (Button) findView(view, ResourceIds.IdRes.refresh);
    addButton = (Button) findView(view, ResourceIds.IdRes.add);
    listView = (ListView) findView(view, ResourceIds.IdRes.blacklist_list);

    listView.setAdapter(adapter);

    refreshButton.setOnClickListener(new RefreshClickListener(this));
    addButton.setOnClickListener(new AddClickListener(this));

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, so entries changed while the screen was paused appear.
    reloadBlacklist();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * The sync and the reload are queued as separate tasks. The reload is not ordered after the sync
   * if the executor runs tasks in parallel.
   */
  void reloadBlacklist() {
    this.backgroundExecutor.get().execute(new SchedulerSyncTask(this));
    this.adapter.reloadItems();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Adapter over a local list of entries. Loads and removals go to the background executor, while
   * the list itself is replaced only on the UI executor.
   */
  public class BlacklistAdapter extends BaseAdapter {

    // Owning fragment, reached by the tasks in this package.
    final BlacklistFragment fragment = BlacklistFragment.this;

    final List<BlacklistEntry> items = new ArrayList<>();

    /**
     * Called from LoadItemsTask on a background thread. It hands the swap to the UI_EXECUTOR so
     * that items and notifyDataSetChanged are touched on the same thread that getView reads from.
     */
    void replaceItems(List<BlacklistEntry> entries) {
      executorService.get().execute(new ReplaceItemsTask(this, entries));
    }

    @Override
    public int getCount() {
      return this.items.size();
    }

    @Override
    public Object getItem(int position) {
      return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are just positions, so they do not stay with an entry across reloads.
      return position;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent) {
      // Recycled rows are reused as they are. Every label and the remove listener are set again
      // below, so nothing from the previous entry stays.
      if (convertView == null) {
        convertView = LayoutInflater
            .from(getContext())
            .inflate(ResourceIds.LayoutRes.item_blacklist_list, parent, false);
      }
      TextView packageNameLabel = (TextView) convertView.findViewById(ResourceIds.IdRes.package_name);
      TextView versionCodeLabel = (TextView) convertView.findViewById(ResourceIds.IdRes.version_code);
      TextView reasonLabel = (TextView) convertView.findViewById(ResourceIds.IdRes.reason);
      TextView authorLabel = (TextView) convertView.findViewById(ResourceIds.IdRes.author);
      TextView commentLabel = (TextView) convertView.findViewById(ResourceIds.IdRes.comment);
      Button removeButton = (Button) convertView.findViewById(ResourceIds.IdRes.remove);

      final BlacklistEntry item = (BlacklistEntry) getItem(position);
      packageNameLabel.setText(item.packageName);
      // For example, versionCode 123 is shown as "v123".
      versionCodeLabel.setText(StringUtils.format("v%d", item.versionCode));
      reasonLabel.setText(StringUtils.format("Reason: %s", item.reason.name()));
      authorLabel.setText(StringUtils.format("Author: %s", item.author));
      commentLabel.setText(StringUtils.format("Comment: %s", item.comment));

      // A new listener is created on each bind and captures this row's current entry. A recycled
      // row therefore removes the entry it now shows.
      removeButton.setOnClickListener(new RemoveClickListener(this, item));

      return convertView;
    }

    public void removeItem(BlacklistEntry item) {
      backgroundExecutor.get().execute(new RemoveItemTask(this, item));
    }

    public void reloadItems() {
      backgroundExecutor.get().execute(new LoadItemsTask(this));
    }
  }

  /**
   * The dialog actually shown is a separate AlertDialog that the builder creates in open(). This
   * object is that dialog's positive-button listener and holds the input fields and the selected
   * reason.
   */
  public class AddItemDialog extends AlertDialog implements AlertDialog.OnClickListener {

    // Owning fragment, reached by the tasks in this package.
    final BlacklistFragment fragment = BlacklistFragment.this;

    private EditText packageNameInput;
    private EditText versionCodeInput;
    private Spinner reasonSpinner;
    private EditText authorInput;
    private EditText commentInput;

    private Context context;
    private LayoutInflater inflater;
    private AlertDialog.Builder builder;
    /**
     * Starts as UNKNOWN and is overwritten by SpinnerSelectionListener when the spinner reports a
     * selection.
     */
    BlacklistReason selectedReason = BlacklistReason.UNKNOWN;

    protected AddItemDialog(Context context) {
      super(context);

      this.context = context;
      this.builder = new AlertDialog.Builder(context);
      this.inflater = LayoutInflater.from(context);

      final View view = this.inflater.inflate(ResourceIds.LayoutRes.fragment_blacklist_add_item,
          null,
          false);
      packageNameInput = (EditText) findView(view, ResourceIds.IdRes.blacklist_package_name);
      versionCodeInput = (EditText) findView(view, ResourceIds.IdRes.blacklist_version_code);
      reasonSpinner = (Spinner) findView(view, ResourceIds.IdRes.blacklist_reason);
      authorInput = (EditText) findView(view, ResourceIds.IdRes.blacklist_author);
      commentInput = (EditText) findView(view, ResourceIds.IdRes.blacklist_comment);

      List<BlacklistReason> blacklistReasons = new ArrayList<>();
      // The spinner lists the enum constants in declaration order. SpinnerSelectionListener relies
      // on this order to map a position back to a BlacklistReason.
      Collections.addAll(blacklistReasons, BlacklistReason.class.getEnumConstants());

      ArrayAdapter<BlacklistReason> reasonSpinnerAdapter = new ArrayAdapter<>(context,
          android.R.layout.simple_spinner_item,
          blacklistReasons);
      reasonSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      reasonSpinner.setAdapter(reasonSpinnerAdapter);
      reasonSpinner.setOnItemSelectedListener(
          new SpinnerSelectionListener(this, BlacklistFragment.this));

      this.builder.setView(view);
      this.builder.setTitle("Add item: ");
      this.builder.setPositiveButton("add", this);
    }

    public void open() {
      // Each call creates and shows a new AlertDialog from the same builder and view.
      AlertDialog dialog = this.builder.create();
      dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      String packageName = packageNameInput.getText().toString();
      String versionCodeStr = versionCodeInput.getText().toString();
      String author = authorInput.getText().toString();
      String comment = commentInput.getText().toString();

      // If the package name or version code is empty, a toast is shown and nothing is added.
      // Author and comment may be empty.
      if (packageName.isEmpty() || versionCodeStr.isEmpty()) {
        Toast.makeText(
            this.context,
            "package name or version code couldn't be null, please try again",
            Toast.LENGTH_SHORT).show();

        dismiss();
        return;
      }

      try {
        // Text that is not a number or is outside the int range, such as "12a" or "99999999999",
        // throws NumberFormatException. A toast is shown instead of submitting.
        int versionCode = Integer.parseInt(versionCodeStr);

        BlacklistEntry blacklistEntry = new BlacklistEntry(packageName,
            versionCode,
            selectedReason,
            author,
            comment);
        this.submit(blacklistEntry);
      } catch (NumberFormatException e) {
        Toast.makeText(
            this.context,
            "version code must be an integer, please try again",
            Toast.LENGTH_SHORT).show();
      }

      dismiss();
    }

    /**
     * Queues AddItemTask on the background executor. The list refreshes only after that task has
     * stored the entry and called reloadBlacklist.
     */
    public void submit(BlacklistEntry blacklistEntry) {
      backgroundExecutor.get().execute(new AddItemTask(this, blacklistEntry));
    }
  }
}
