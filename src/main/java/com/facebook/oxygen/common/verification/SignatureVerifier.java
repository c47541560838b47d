package com.facebook.oxygen.common.verification;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.io.File;

/**
 * Checks the app calling into this one (through a provider, service or receiver) by the signatures
 * of its packages: a caller is trusted when one of its packages is signed with a signature that
 * allows that package name, or {@link #ALL_PACKAGES}.
 */
public class SignatureVerifier {
  /** Allows every package signed with the signature. */
  public static final String ALL_PACKAGES = "*|all_packages|*";

  private final String name;
  private final ImmutableMultimap<Signature, String> allowedPackages;
  private final PackageManager packageManager;
  private final ThreadLocal<CallerInfo> preparedCaller = new ThreadLocal<>();

  public SignatureVerifier(Multimap<Signature, String> allowedPackages, PackageManager pm) {
    this("Caller", ImmutableMultimap.copyOf(allowedPackages), pm);
  }

  /** The map here goes from package name to the signatures it may have. */
  public SignatureVerifier(
      String name, Multimap<String, Signature> packageSignatures, PackageManager pm) {
    this(name, ImmutableMultimap.copyOf(packageSignatures).inverse(), pm);
  }

  private SignatureVerifier(
      String name, ImmutableMultimap<Signature, String> allowedPackages, PackageManager pm) {
    this.name = name;
    this.allowedPackages = allowedPackages;
    this.packageManager = pm;
  }

  /** Throws a SecurityException unless the app of the current Binder call is trusted. */
  public void verify() {
    CallerInfo caller = check(Binder.getCallingUid());
    if (!caller.verified) {
      throw new SecurityException(name + " not trusted: " + caller.packageNames);
    }
  }

  /** Whether an APK file is signed with a signature that allows the package it declares. */
  public VerificationResult verify(File apk) {
    PackageInfo info =
        packageManager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    if (info == null || info.signatures == null) {
      return VerificationResult.failure("No signed package in " + apk);
    }
    for (Signature signature : info.signatures) {
      if (allowedPackages.containsEntry(signature, info.packageName)
          || allowedPackages.containsEntry(signature, ALL_PACKAGES)) {
        return VerificationResult.success();
      }
    }
    return VerificationResult.failure(name + " not trusted: " + info.packageName);
  }

  /** Records the caller of the current Binder call for a later {@link #getCallerInfo()}. */
  public void prepare() {
    preparedCaller.set(check(Binder.getCallingUid()));
  }

  /** The caller recorded by {@link #prepare()} on this thread, or null. */
  public CallerInfo getCallerInfo() {
    return preparedCaller.get();
  }

  CallerInfo check(int uid) {
    String[] packages = packageManager.getPackagesForUid(uid);
    ImmutableSet<String> packageNames =
        packages == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(packages);
    for (String packageName : packageNames) {
      PackageInfo info;
      try {
        info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
        continue;
      }
      if (info.signatures == null) {
        continue;
      }
      for (Signature signature : info.signatures) {
        if (allowedPackages.containsEntry(signature, packageName)
            || allowedPackages.containsEntry(signature, ALL_PACKAGES)) {
          return new CallerInfo(packageNames, true, signature);
        }
      }
    }
    return new CallerInfo(packageNames, false, null);
  }

  /** Who called: the packages of its uid, whether one of them is trusted, and by which signature. */
  public static class CallerInfo {
    public final ImmutableSet<String> packageNames;
    public final boolean verified;
    public final Signature signature;

    CallerInfo(ImmutableSet<String> packageNames, boolean verified, Signature signature) {
      this.packageNames = packageNames;
      this.verified = verified;
      this.signature = signature;
    }
  }
}
