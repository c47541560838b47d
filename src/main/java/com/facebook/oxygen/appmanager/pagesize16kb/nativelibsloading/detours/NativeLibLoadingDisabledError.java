/*
 * Error that the load detours throw when the gate refuses a library.
 */
package com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.detours;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class NativeLibLoadingDisabledError extends UnsatisfiedLinkError {}
