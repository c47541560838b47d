package com.facebook.inject;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The bindings of an injector: for each key of BindingIds.BindingKeys, the factory the code has for
 * it (a class's static create(InjectionContext, Object), a module's provideX(InjectionContext,
 * Object)). A singleton is built once, with the application injector in the application scope; a
 * set key gathers every contribution; a key with no binding fails with its name.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class BindingTable implements Factory {

  /** Builds the instance of one binding. */
  public interface Binding {
    Object create(InjectionContext injector, Object context);
  }

  private static final class Entry {
    Binding binding;
    boolean singleton;
    boolean built;
    Object instance;
    List<Binding> contributions;
  }

  private final Map<Integer, Entry> entries = new HashMap<Integer, Entry>();

  /** A new instance (or whatever the factory returns) on each lookup. */
  public BindingTable bind(final int key, final Binding binding) {
    Entry entry = newEntry(key);
    entry.binding = binding;
    return this;
  }

  /** Built on the first lookup, then kept for the life of the process. */
  public BindingTable bindSingleton(final int key, final Binding binding) {
    Entry entry = newEntry(key);
    entry.binding = binding;
    entry.singleton = true;
    return this;
  }

  /** Adds one element to the set bound to the key. */
  public synchronized BindingTable bindToSet(final int key, final Binding binding) {
    Entry entry = entries.get(key);
    if (entry == null) {
      entry = newEntry(key);
      entry.contributions = new ArrayList<Binding>();
    }
    if (entry.contributions == null) {
      throw new IllegalStateException(BindingIds.nameOf(key) + " is not a set binding");
    }
    entry.contributions.add(binding);
    return this;
  }

  /** A set that may have no element. */
  public synchronized BindingTable declareSet(final int key) {
    if (entries.get(key) == null) {
      newEntry(key).contributions = new ArrayList<Binding>();
    }
    return this;
  }

  private synchronized Entry newEntry(final int key) {
    if (entries.containsKey(key)) {
      throw new IllegalStateException("Bound twice: " + BindingIds.nameOf(key));
    }
    Entry entry = new Entry();
    entries.put(key, entry);
    return entry;
  }

  @Override
  public Object getInstance(final int key, final InjectionContext injector) {
    Entry entry;
    synchronized (this) {
      entry = entries.get(key);
    }
    if (entry == null) {
      throw new ProvisioningException("No binding for " + BindingIds.nameOf(key));
    }
    if (entry.contributions != null) {
      Set<Object> set = new LinkedHashSet<Object>();
      for (Binding contribution : entry.contributions) {
        set.add(contribution.create(injector, null));
      }
      return Collections.unmodifiableSet(set);
    }
    if (!entry.singleton) {
      return entry.binding.create(injector, null);
    }
    synchronized (entry) {
      if (!entry.built) {
        InjectionContext applicationInjector = injector.getApplicationInjector();
        InjectorRegistry.enterScope(applicationInjector);
        try {
          entry.instance = entry.binding.create(applicationInjector, null);
        } finally {
          InjectorRegistry.exitScope();
        }
        entry.built = true;
      }
      return entry.instance;
    }
  }
}
