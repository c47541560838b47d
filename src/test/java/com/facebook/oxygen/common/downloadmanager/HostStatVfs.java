package com.facebook.oxygen.common.downloadmanager;

import android.system.StructStatVfs;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's libcore.io.Linux with fstatvfs, which Robolectric's leaves out: it reports the free
 * space of the host's temporary directory, in 4 KiB blocks.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostStatVfs extends ShadowLinux {
  @Implementation
  protected StructStatVfs fstatvfs(FileDescriptor fd) {
    long blocks = new File(System.getProperty("java.io.tmpdir")).getUsableSpace() / 4096;
    return new StructStatVfs(4096, 4096, blocks, blocks, blocks, 0, 0, 0, 0, 0, 255);
  }
}
