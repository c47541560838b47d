/*
 * Defines the installer's numeric result codes and turns a code back into its constant name for
 * logs. SUCCESS is 1, and the error codes count down from CUSTOM_CODES, so INVALID_ERROR_CODE is
 * -10001 and PACKAGE_NOT_FOUND is -10007.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.codes;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ErrorCodes {
    public static final int SUCCESS = 1;
    public static final int CUSTOM_CODES = -10000;
    public static final int INVALID_ERROR_CODE = CUSTOM_CODES - 1;
    public static final int PERMISSION_NOT_GRANTED_ERROR = CUSTOM_CODES - 2;
    public static final int UNEXPECTED_EXCEPTION_ERROR = CUSTOM_CODES - 3;
    public static final int ILLEGAL_ARGUMENT_ERROR = CUSTOM_CODES - 4;
    public static final int APK_FILE_IS_WRITABLE = CUSTOM_CODES - 5;
    public static final int UNTRUSTED_APK_ERROR = CUSTOM_CODES - 6;
    public static final int PACKAGE_NOT_FOUND = CUSTOM_CODES - 7;

    public static String stringifyErrorCode(int errorCode) {
        // The empty prefix lets every static int field here match, CUSTOM_CODES included; an
        // unmatched 5 gives "<UNKNOWN 5 >".
        return ConstantNameLookup.findConstantName(
                ErrorCodes.class, "", errorCode, "<UNKNOWN " + errorCode + " >");
    }
}
