/*
 * Supplies the receiver's default verifier: each call wraps the given permission, signature set
 * and package manager in a new PermissionVerifier, passing all three through unchanged.
 */
package com.facebook.oxygen.appmanager.provisioning;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.oxygen.common.verification.PermissionVerifier;

import java.util.Set;

class DefaultVerifierFactory implements DeviceOwnerProvisioningCompleteReceiver.VerifierFactory {

  final DeviceOwnerProvisioningCompleteReceiver receiver;

  DefaultVerifierFactory(DeviceOwnerProvisioningCompleteReceiver receiver) {
    this.receiver = receiver;
  }

  /**
   * A fresh verifier is returned on every call; nothing is cached between broadcasts.
   */
  @Override
  public PermissionVerifier createVerifier(
      String permission, Set<Signature> signatures, PackageManager packageManager) {
    return new PermissionVerifier(
        permission,
        signatures,
        packageManager);
  }
}
