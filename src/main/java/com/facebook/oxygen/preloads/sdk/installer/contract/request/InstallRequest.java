/*
 * Pairs one InstallParams with a set of modules keyed by name, for InstallRequestBundler to
 * flatten.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallRequest {
    private final int protocolVersion;

    /**
     * Starts with default params, so a request that never calls setInstallParams still carries the
     * full-install defaults.
     */
    private InstallParams installParams = new InstallParams();
    private final Map<String, InstallModuleInfo> modules = new HashMap<>();

    InstallRequest(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public InstallRequest() {
        this(1);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public InstallParams getInstallParams() {
        return installParams;
    }

    public void setInstallParams(InstallParams installParams) {
        this.installParams = installParams;
    }

    /**
     * Returns a new list in HashMap order, not in the order passed to setModules.
     */
    public List<InstallModuleInfo> getModules() {
        return new ArrayList<>(modules.values());
    }

    public void setModules(List<InstallModuleInfo> modules) {
        // Replaces rather than adds, and two modules with the same name leave only the later one.
        this.modules.clear();

        for (InstallModuleInfo module : modules) {
            this.modules.put(module.getName(), module);
        }
    }
}
