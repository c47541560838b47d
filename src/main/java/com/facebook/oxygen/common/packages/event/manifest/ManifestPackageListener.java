package com.facebook.oxygen.common.packages.event.manifest;

import com.facebook.oxygen.common.packages.event.listener.PackageListener;

/** Listener for the package events delivered through {@link ManifestPackageEventReceiver}. */
public interface ManifestPackageListener extends PackageListener {}
