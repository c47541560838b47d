/*
 * Names an Android PackageInstaller status code by matching it against the platform's STATUS_
 * constants.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.codes;

import android.annotation.SuppressLint;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class StatusCodes {
    @SuppressLint("ImprovedNewApi")
    public static String stringifyStatusCode(int statusCode) {
        // Below API 21 the code comes back only as a decimal number; from 21 on, an unmatched code
        // gives "UNKNOWN:" plus the number.
        if (Build.VERSION.SDK_INT < 21) {
            return Integer.toString(statusCode);
        } else {
            return ConstantNameLookup.findConstantName(
                    PackageInstaller.class, "STATUS_", statusCode, "UNKNOWN:" + statusCode);
        }
    }
}
