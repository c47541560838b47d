package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import androidx.collection.ArrayMap;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.qe.QeManager;
import com.facebook.qe.api.manager.Authority;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of an experiment that this device knows of: the one the server assigned and the one
 * overridden locally (each once). The QE store keeps no group parameters, so params are empty.
 */
public class QeGroupRepository {
  private final Provider<QeManager> qeManager;

  public QeGroupRepository(InjectionContext injector) {
    qeManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.QE_MANAGER_ID, injector);
  }

  public static final QeGroupRepository create(InjectionContext injector, Object unused) {
    return new QeGroupRepository(injector);
  }

  public List<QeGroup> getGroups(String experimentName) {
    List<QeGroup> groups = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (Authority authority : new Authority[] {Authority.ASSIGNED, Authority.OVERRIDE}) {
      String name = qeManager.get().getGroup(authority, experimentName);
      if (name != null && !names.contains(name)) {
        names.add(name);
        groups.add(new QeGroup(name, new ArrayMap<String, String>()));
      }
    }
    return groups;
  }
}
