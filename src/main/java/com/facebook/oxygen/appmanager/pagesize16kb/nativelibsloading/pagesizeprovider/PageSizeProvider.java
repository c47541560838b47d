/*
 * Reports the device's memory page size as an enum value. Below Lollipop it assumes 4 KB without
 * asking the OS. Otherwise it asks sysconf for the page size and maps exactly 4096 or 16384 bytes
 * to a value. Any other size, or any throwable during the lookup, yields NA.
 */
package com.facebook.oxygen.appmanager.pagesize16kb.nativelibsloading.pagesizeprovider;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import com.facebook.infer.annotation.Nullsafe;

import java.util.HashMap;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class PageSizeProvider {

    public enum PageSize { PS_4KB, PS_16KB, NA }

    private static final HashMap<Long, PageSize> pageSizesByBytes = new HashMap<Long, PageSize>() {{
        put(4 * 1024L, PageSize.PS_4KB);
        put(16 * 1024L, PageSize.PS_16KB);
    }};

    public static PageSize getPageSize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return PageSize.PS_4KB;
        }

        try {
            return toPageSize(Os.sysconf(OsConstants._SC_PAGE_SIZE));
        } catch (Throwable ignored) {
            return PageSize.NA;
        }
    }

    private static PageSize toPageSize(long bytes) {
        PageSize pageSize = pageSizesByBytes.get(bytes);
        return pageSize == null ? PageSize.NA : pageSize;
    }

}
