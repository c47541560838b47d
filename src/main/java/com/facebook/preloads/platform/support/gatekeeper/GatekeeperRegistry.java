package com.facebook.preloads.platform.support.gatekeeper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Every gatekeeper the app knows, by name, with its default. Built from all bound
 * {@link FlagSupplier}s; a later supplier naming the same gatekeeper wins.
 */
public class GatekeeperRegistry {
    private final Map<String, FlagConfig> flags = new HashMap<>();

    public static final GatekeeperRegistry createInstance(InjectionContext injector, Object obj) {
        Set<FlagSupplier> suppliers = InjectorRegistry.getSet(BindingKeys.FLAG_SUPPLIERS, injector);
        return new GatekeeperRegistry(suppliers);
    }

    public GatekeeperRegistry(Set<FlagSupplier> suppliers) {
        for (FlagSupplier supplier : suppliers) {
            for (FlagConfig flag : supplier.getFlags()) {
                flags.put(flag.name, flag);
            }
        }
    }

    /** Null for a name no supplier registered. */
    public FlagConfig get(String name) {
        return flags.get(name);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(flags.keySet());
    }
}
