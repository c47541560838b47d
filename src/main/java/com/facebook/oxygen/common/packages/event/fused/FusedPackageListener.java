package com.facebook.oxygen.common.packages.event.fused;

import com.facebook.oxygen.common.packages.event.listener.PackageListener;

/**
 * Package listener whose callbacks are dispatched by {@link FusedPackageListenerDispatcher}.
 */
public interface FusedPackageListener extends PackageListener {}
