package com.facebook.oxygen.common.packages.event.registered;

import com.facebook.oxygen.common.packages.event.listener.PackageListener;

/**
 * Package listener whose callbacks are dispatched by {@link RegisteredPackageListenerDispatcher}.
 */
public interface RegisteredPackageListener extends PackageListener {}
