package com.facebook.oxygen.common.downloadmanager;

import android.system.Os;
import android.system.StructStatVfs;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Os.fstatvfs, which Robolectric leaves unanswered: it reports the free space of the
 * host's temporary directory, in 4 KiB blocks.
 */
@Implements(Os.class)
public class HostStatVfs {
  @Implementation
  protected static StructStatVfs fstatvfs(FileDescriptor fd) {
    long blocks = new File(System.getProperty("java.io.tmpdir")).getUsableSpace() / 4096;
    return new StructStatVfs(4096, 4096, blocks, blocks, blocks, 0, 0, 0, 0, 0, 255);
  }
}
