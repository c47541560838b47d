/*
 * Keeps update records in SQLite and mirrors them in an in-memory cache keyed by update id. Each
 * record is an update row plus its modules, its file names and key/value extras. The first loadAll
 * call fills the cache once, passing row visitors to forEachRow. createInfo and remove write the
 * database in one transaction, then update the cache and notify listeners. Cache writes in
 * createInfo and remove, and all of loadAll, run under the store's monitor. createInfo, remove,
 * get, filter, findByName and getAll assert they are not on the main thread.
 */
package com.facebook.oxygen.appmanager.update.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.PermissionContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoFactory;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListenerDispatcher;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfoFactory;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class UpdateInfoStore {
  /**
   * Table and column names are copied from the database contract in the constructor, and every
   * query builds its SQL from them.
   */
  private final String updateTable;
  private final String idColumn;
  private final String nameColumn;
  private final String versionColumn;

  private final String moduleTable;
  private final String moduleIdColumn;
  private final String moduleParentIdColumn;
  private final String moduleNameColumn;
  private final String moduleVersionColumn;

  /**
   * The file table and its name column come from PermissionContract's table and its permission
   * column.
   */
  private final String fileTable;
  private final String fileParentIdColumn;
  private final String fileNameColumn;
  private final Provider<Clock> clockProvider;
  private final Provider<UpdateDatabaseHelper> dbHelperProvider;
  /**
   * These package-private providers are read by the row visitors in this package through their
   * store reference.
   */
  final Provider<UpdateStoreSchemaProvider> storeSchemaProvider;
  final Provider<UpdateSchemaProvider> schemaProvider;
  final Provider<UpdateInfoListenerDispatcher> listenerProvider;
  final Provider<UpdateInfoFactory> infoFactoryProvider;
  final Provider<UpdateModuleInfoFactory> moduleInfoFactoryProvider;
  private final Provider<ThreadEnforcer> executorProvider;

  /**
   * Cache of known updates keyed by update id; loadAll hands out this live map, not a copy.
   */
  final ConcurrentMap<Long, UpdateInfo> infoCache;
  /**
   * Set once the tables have been read, or once the update query returned no cursor, so later
   * loadAll calls return the cache without querying.
   */
  private boolean loaded;

  private static volatile UpdateInfoStore instance;
  private InjectionContext scope;
  /**
   * Builds the store once under the class lock, with the scoped injector entered in
   * InjectorRegistry for the length of the constructor. exitScope and the pooled-context release
   * both run in finally blocks. Nothing is built when obtain returns no context.
   */
  public static final UpdateInfoStore getInstance(
      InjectionContext injector, Object obj) {
    if (instance == null) {
      synchronized (UpdateInfoStore.class) {
        PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(instance, injector);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext scopedInjector = injector.getInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              instance = new UpdateInfoStore(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateInfoStore(InjectionContext injector) {
    this.scope = new InjectionContext(0, injector);
    this.clockProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, this.scope);
    this.dbHelperProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.updateDatabaseHelper);
    this.storeSchemaProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_STORE_SCHEMA_PROVIDER);
    this.schemaProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_SCHEMA_PROVIDER);
    this.listenerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER);
    this.infoFactoryProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.updateInfoFactory, this.scope);
    this.moduleInfoFactoryProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MODULE_INFO_FACTORY, this.scope);
    this.executorProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, this.scope);

    this.infoCache = Maps.newConcurrentMap();
    this.loaded = false;
    this.updateTable = UpdatesContract.tableName;
    this.idColumn = UpdatesContract.UpdatesColumns.id.getName();
    this.nameColumn = UpdatesContract.UpdatesColumns.packageName.getName();
    this.versionColumn = UpdatesContract.UpdatesColumns.versionCode.getName();
    this.moduleTable = ModulesContract.tableName;
    this.moduleIdColumn = ModulesContract.ModulesColumns.id.getName();
    this.moduleParentIdColumn = ModulesContract.ModulesColumns.updateId.getName();
    this.moduleNameColumn = ModulesContract.ModulesColumns.name.getName();
    this.moduleVersionColumn = ModulesContract.ModulesColumns.revisionCode.getName();
    this.fileTable = PermissionContract.tableName;
    this.fileParentIdColumn = PermissionContract.PermissionColumns.updateId.getName();
    this.fileNameColumn = PermissionContract.PermissionColumns.permission.getName();
  }

  /**
   * Inserts the update row, its modules, its file names and its extras (with created_ts added from
   * the clock) in one transaction, then caches the result and dispatches a NEW creation. If any
   * insert throws, the transaction ends without being marked successful, so SQLite rolls the rows
   * back, and nothing is cached or dispatched.
   */
  public UpdateInfo createInfo(
      String packageName,
      int versionCode,
      List<UpdateModuleInfo> moduleInfos,
      Set<String> filesToDownload,
      Extras extras) {
    this.executorProvider.get().assertNotMainThread();
    ContentValues contentValues = new ContentValues();
    contentValues.put(this.nameColumn, packageName);
    contentValues.put(this.versionColumn, versionCode);
    SQLiteDatabase rwdb = this.dbHelperProvider.get().getDatabase();
    rwdb.beginTransaction();
    UpdateInfo info;
    try {
      long updateId = rwdb.insert(this.updateTable, null, contentValues);
      // SQLiteDatabase.insert returns -1 on failure, so a negative id means no row was written.
      if (updateId < 0) {
        throw new IllegalStateException("Failed to insert: " + packageName + " " + versionCode);
      }
      List<UpdateModuleInfo> insertedModuleInfos = insertModules(updateId, moduleInfos);
      insertFileNames(updateId, filesToDownload);
      // The caller's extras plus created_ts are what get stored and what the returned info
      // carries.
      Extras build = extras.toBuilder().putLong("created_ts",
          this.clockProvider.get().now()).build();
      this.storeSchemaProvider.get().write(updateId, build);

      // The info holds the module objects that carry their new database ids, not the caller's
      // input objects.
      info = this.infoFactoryProvider.get().create(
          updateId, packageName, versionCode, false, insertedModuleInfos, filesToDownload, build);

      rwdb.setTransactionSuccessful();
    } finally {
      rwdb.endTransaction();
    }

    // Cached under the store's monitor so the put cannot interleave with a loadAll pass; listeners
    // are notified outside the lock.
    synchronized (this) {
      this.infoCache.put(info.getUpdateId(), info);
    }
    this.listenerProvider.get().dispatchCreated(info, UpdateInfoListener.CreationType.NEW);

    return info;
  }

  /**
   * Writes one file-table row per name under the given update id; an empty set writes nothing. A
   * throw partway through relies on the caller's transaction to roll back the earlier rows.
   */
  void insertFileNames(long id, Set<String> filesToDownload) {
    SQLiteDatabase rwdb = this.dbHelperProvider.get().getDatabase();
    for (String item : filesToDownload) {
      ContentValues values = new ContentValues();
      values.put(fileParentIdColumn, id);
      values.put(fileNameColumn, item);
      long fileId = rwdb.insert(fileTable, null, values);
      if (fileId < 0) {
        throw new IllegalStateException("Failed to insert: " + id + " " + item);
      }
    }
  }

  /**
   * Inserts each module row under the update id and stores its extras keyed by the new module id.
   * Returns new UpdateModuleInfo objects in input order that carry the assigned ids: two inputs
   * inserted as rows 3 and 4 come back with ids 3 and 4. A failed insert throws
   * IllegalArgumentException, which aborts the caller's transaction.
   */
  List<UpdateModuleInfo> insertModules(long updateId, List<UpdateModuleInfo> modules) {
    List<UpdateModuleInfo> updateModuleInfoList = new ArrayList<>();

    SQLiteDatabase rwdb = this.dbHelperProvider.get().getDatabase();

    for (UpdateModuleInfo item : modules) {
      ContentValues values = new ContentValues();
      values.put(this.moduleParentIdColumn, updateId);
      values.put(this.moduleNameColumn, item.getName());
      values.put(this.moduleVersionColumn, item.getRevisionCode());

      long moduleId = rwdb.insert(this.moduleTable, null, values);
      if (moduleId < 0) {
        throw new IllegalArgumentException("Failed to insert: " + updateId + " module " + item.getName());
      }
      // Extras are written after the insert because their key is the module id that the insert
      // returns.
      this.schemaProvider.get().write(moduleId, item.getExtras());

      UpdateModuleInfo info = this.moduleInfoFactoryProvider.get().create(
          moduleId, updateId, item.getName(), item.getRevisionCode(), item.getExtras());
      updateModuleInfoList.add(info);
    }
    return updateModuleInfoList;
  }

  /**
   * Removes the update from the cache and marks the cached object dirty. Then, in one transaction,
   * deletes its update row, its module rows and their extras, its file rows and its update extras.
   * A deletion is dispatched only if the id was cached; an unknown id still runs the deletes.
   */
  public void remove(long id) {
    this.executorProvider.get().assertNotMainThread();
    UpdateInfo info;
    synchronized (this) {
      // Marking the object dirty under the lock lets anyone still holding it see that it is gone,
      // and get treats dirty entries as absent.
      info = this.infoCache.remove(id);
      if (info != null) {
        info.markDirty();
      }
    }

    SQLiteDatabase rwdb = this.dbHelperProvider.get().getDatabase();

    rwdb.beginTransaction();
    try {
      rwdb.delete(this.updateTable, this.idColumn + " = ?", new String[]{Long.toString(id)});
      deleteModules(id);
      rwdb.delete(this.fileTable, this.fileParentIdColumn + " = ?",
          new String[]{Long.toString(id)});
      this.storeSchemaProvider.get().delete(id);
      rwdb.setTransactionSuccessful();
    } finally {
      rwdb.endTransaction();
    }

    if (info != null) {
      this.listenerProvider.get().dispatchDeleted(info);
    }
  }

  /**
   * Module ids are read before the module rows are deleted because the extras table is keyed by
   * module id, and the ids can't be found once the rows are gone.
   */
  void deleteModules(long updateId) {
    SQLiteDatabase rwdb = this.dbHelperProvider.get().getDatabase();
    Set<Long> moduleIds = queryModuleIds(updateId);
    for (long moduleId : moduleIds) {
      this.schemaProvider.get().delete(moduleId);
    }
    rwdb.delete(this.moduleTable, this.moduleParentIdColumn + " = ?",
        new String[]{Long.toString(updateId)});
  }

  /**
   * Fills the cache from the database on the first call that completes and returns the live cache
   * map. Files and modules are loaded into multimaps before the update rows are walked, because
   * RestoredUpdateInfoLoader looks both up by update id. If a pass throws, loaded stays false and
   * the next call scans again.
   */
  synchronized Map<Long,UpdateInfo> loadAll() {
    if (this.loaded) {
      return this.infoCache;
    }

    SQLiteDatabase database = this.dbHelperProvider.get().getDatabase();
    final Cursor cursor = database.query(this.updateTable, new String[] {
        this.idColumn,
        this.nameColumn,
        this.versionColumn
    }, null, null, null, null, null);

    // A null cursor is treated as an empty table and still marks the store as loaded.
    if (cursor == null) {
      loaded = true;
      return this.infoCache;
    }

    final SetMultimap<Long, String> fileNames = loadFileNames();
    final ListMultimap<Long, UpdateModuleInfo> moduleInfos = loadModules();

    final int idIndex = cursor.getColumnIndex(this.idColumn);
    final int nameIndex = cursor.getColumnIndex(this.nameColumn);
    final int versionIndex = cursor.getColumnIndex(this.versionColumn);

    forEachRow(cursor, new RestoredUpdateInfoLoader(this, idIndex, nameIndex, versionIndex,
        moduleInfos, fileNames));
    loaded = true;
    return this.infoCache;
  }

  /**
   * Reads every file-table row into a set multimap from update id to names; rows (7,"a"), (7,"b"),
   * (9,"a") give 7→{a,b} and 9→{a}. A null cursor yields an empty map.
   */
  SetMultimap<Long, String> loadFileNames() {
    SQLiteDatabase database = this.dbHelperProvider.get().getDatabase();

    final Cursor cursor = database.query(this.fileTable, new String[] {
      this.fileParentIdColumn,
      this.fileNameColumn
    }, null, null, null, null, null);

    if (cursor == null) {
      return HashMultimap.create();
    }

    final SetMultimap<Long, String> fileNames = HashMultimap.create();

    final int parentIdIndex = cursor.getColumnIndex(this.fileParentIdColumn);
    final int nameIndex = cursor.getColumnIndex(this.fileNameColumn);

    forEachRow(cursor, new FileNamesLoader(this, parentIdIndex, nameIndex, fileNames));
    return fileNames;
  }

  /**
   * Reads every module row into a list multimap from parent update id to module infos, each with
   * its extras read through ModuleInfoLoader; a null cursor yields an empty map.
   */
  ListMultimap<Long, UpdateModuleInfo> loadModules() {
    SQLiteDatabase database = this.dbHelperProvider.get().getDatabase();

    final Cursor cursor = database.query(this.moduleTable, new String[] {
      this.moduleParentIdColumn,
      this.moduleIdColumn,
      this.moduleNameColumn,
      this.moduleVersionColumn
    }, null, null, null, null, null);

    if (cursor == null) {
      return ArrayListMultimap.create();
    }

    final ListMultimap<Long, UpdateModuleInfo> moduleInfos = ArrayListMultimap.create();

    final int parentIdIndex = cursor.getColumnIndex(this.moduleParentIdColumn);
    final int idIndex = cursor.getColumnIndex(this.moduleIdColumn);
    final int nameIndex = cursor.getColumnIndex(this.moduleNameColumn);
    final int versionIndex = cursor.getColumnIndex(this.moduleVersionColumn);

    forEachRow(cursor, new ModuleInfoLoader(this, parentIdIndex, idIndex, nameIndex, versionIndex,
        moduleInfos));
    return moduleInfos;
  }

  /**
   * Returns the ids of the modules whose parent is the given update, or an empty set when there
   * are none or the query returns no cursor.
   */
  Set<Long> queryModuleIds(long updateId) {
    SQLiteDatabase r = this.dbHelperProvider.get().getDatabase();

    Cursor cursor = r.query(this.moduleTable, new String[] {
      this.moduleIdColumn
    },  this.moduleParentIdColumn + " = ?", new String[]{Long.toString(updateId)},
    null, null, null);

    if (cursor == null) {
      return new HashSet<>();
    }

    final Set<Long> ids = new HashSet<>();
    final int moduleIndex = cursor.getColumnIndex(this.moduleIdColumn);

    forEachRow(cursor, new IdSetLoader(this, moduleIndex, ids));
    return ids;
  }

  /**
   * Loads the cache on first use and returns absent for an unknown id or a dirty entry.
   */
  public Optional<UpdateInfo> get(long id) {
    this.executorProvider.get().assertNotMainThread();
    UpdateInfo info = loadAll().get(id);
    if (info == null || info.isDirty()) {
      return Optional.absent();
    }
    return Optional.of(info);
  }

  /**
   * Loads the cache first, applies the predicate to every cached update and returns the matches as
   * a new mutable list, in the map's iteration order.
   */
  public List<UpdateInfo> filter(Predicate<UpdateInfo> matcher) {
    this.executorProvider.get().assertNotMainThread();
    final Map<Long,UpdateInfo> updates = loadAll();
    final List<UpdateInfo> result = Lists.newArrayList();
    for (UpdateInfo update : updates.values()) {
      if (matcher.apply(update)) {
        result.add(update);
      }
    }
    return result;
  }

  public List<UpdateInfo> findByName(String packageName) {
    this.executorProvider.get().assertNotMainThread();
    return filter(new UpdateInfoNameMatcher(this, packageName));
  }

  /**
   * Returns an immutable snapshot, so later changes to the cache don't appear in the returned
   * list.
   */
  public ImmutableList<UpdateInfo> getAll() {
    this.executorProvider.get().assertNotMainThread();
    return ImmutableList.copyOf(loadAll().values());
  }

  // Hands every row to the visitor and closes the cursor afterwards.
  private void forEachRow(Cursor cursor, RowVisitor visitor) {
    if (cursor == null) {
      return;
    }
    try {
      // moveToFirst is false for an empty result, which returns early; the finally block still
      // closes the cursor.
      if (!cursor.moveToFirst()) {
        return;
      }
      while (!cursor.isAfterLast()) {
        visitor.visit(cursor);
        cursor.moveToNext();
      }
    } finally {
      // Closing in finally also covers a visitor that throws partway through the rows.
      cursor.close();
    }
  }

  /**
   * Callback for forEachRow, called once per row with the cursor positioned on that row; each
   * visitor here reads columns by indexes fixed at construction.
   */
  interface RowVisitor {
    void visit(Cursor cursor);
  }
}
