/*
 * Turns update or release sizes into display strings through an injected byte-size formatter.
 * formatSize uses the update snapshot when an update is present and the release info otherwise.
 * Both paths end in formatBytes, which can prefer the compressed size over the plain one.
 * Instances come from create, which enters the given injection scope only for the constructor call
 * and exits it in a finally block.
 */
package com.facebook.oxygen.appmanager.ui.landing.formatting;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

public class ReleaseSizeFormatter {

    private InjectionContext scope;
    private final Provider<ByteSizeFormatter> byteFormatter;

    public static final ReleaseSizeFormatter create(final InjectionContext injectorLike, final Object obj) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new ReleaseSizeFormatter(injectorLike);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public ReleaseSizeFormatter(final InjectionContext injector) {
        // The formatter is held as a provider, so it is only obtained when formatBytes calls get.
        this.byteFormatter = InjectorRegistry.getProvider(BindingIds.BindingKeys.BYTE_SIZE_FORMATTER, this.scope);
        this.scope = new InjectionContext(0, injector);
    }

    public String formatSize(final UpdateInfo updateInfo, final ReleaseInfo releaseInfo,
                             final boolean allowCompressedSizePreference) {
        if (updateInfo != null) {                                                // if no update, just show release size
            return formatPackageSize(updateInfo, allowCompressedSizePreference);
        } else {
            return formatReleaseSize(releaseInfo, allowCompressedSizePreference);
        }
    }

    public String formatReleaseSize(final ReleaseInfo releaseInfo,
                                               final boolean allowCompressedSizePreference) {
        if (releaseInfo == null) {
            return null;
        }
        return formatBytes(releaseInfo.fileSize, releaseInfo.compressedFileSize,
                allowCompressedSizePreference);
    }

    public String formatPackageSize(final UpdateInfo updateInfo,
                                               final boolean allowCompressedSizePreference) {
        if (updateInfo == null) {
            return null;
        }

        // An unknown snapshot release size falls back to -1, which formatBytes turns into null
        // unless a positive compressed size is preferred.
        return formatBytes(updateInfo.getSnapshot().getReleaseFileSize(-1L),
                updateInfo.getSnapshot().getCompressedFileSize(), allowCompressedSizePreference);
    }

    private String formatBytes(
            final long size,
            final long compressedSize,
            final boolean preferCompressed) {

        // a known compressed size wins over the plain size when preferred
        final long bytes = (preferCompressed && compressedSize > 0) ? compressedSize : size;
        // Zero or negative sizes yield null so callers can hide the size. For example, size 0 with
        // compressed 5000 and the preference on formats 5000; with the preference off it returns
        // null.
        return (bytes <= 0) ? null : this.byteFormatter.get().formatBytes((int)bytes);
    }
}
