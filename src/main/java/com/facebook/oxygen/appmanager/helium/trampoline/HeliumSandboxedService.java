/*
 * Declares a concrete subclass of SandboxedServiceBase that adds no members of its own.
 */
package com.facebook.oxygen.appmanager.helium.trampoline;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.service.sandbox.base.SandboxedServiceBase;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class HeliumSandboxedService extends SandboxedServiceBase {}
