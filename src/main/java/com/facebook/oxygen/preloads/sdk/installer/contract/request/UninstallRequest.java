/*
 * Describes an uninstall for UninstallRequestBundler: the package, an optional set of module names
 * and whether the delete is partial.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import java.util.HashSet;
import java.util.Set;

public class UninstallRequest {
    private final int protocolVersion;
    private final Set<String> moduleNames = new HashSet<>();
    private final String packageName;
    /**
     * Stays false unless setPartialDelete is called.
     */
    private boolean partialDelete;

    public UninstallRequest(String packageName) {
        this(1, packageName);
    }

    UninstallRequest(int protocolVersion, String packageName) {
        this.protocolVersion = protocolVersion;
        this.packageName = packageName;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isPartialDelete() {
        return partialDelete;
    }

    public void setPartialDelete(boolean partialDelete) {
        this.partialDelete = partialDelete;
    }

    public Set<String> getModuleNames() {
        return new HashSet<>(moduleNames);
    }

    public void setModuleNames(Set<String> moduleNames) {
        // Replaces the whole set with a copy, and getModuleNames hands out a copy too, so later
        // changes to either set don't reach this request.
        this.moduleNames.clear();
        this.moduleNames.addAll(moduleNames);
    }
}
