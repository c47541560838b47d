package com.facebook.oxygen.common.downloadmanager;

import android.os.StatFs;
import android.system.Os;
import android.system.StructStatVfs;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Os.fstatvfs and Os.statvfs, which Robolectric leaves unanswered: they report the free
 * space of the host's temporary directory, in 4 KiB blocks.
 */
@Implements(Os.class)
public class HostStatVfs {
  @Implementation
  protected static StructStatVfs fstatvfs(FileDescriptor fd) {
    long blocks = new File(System.getProperty("java.io.tmpdir")).getUsableSpace() / 4096;
    return new StructStatVfs(4096, 4096, blocks, blocks, blocks, 0, 0, 0, 0, 0, 255);
  }

  @Implementation
  protected static StructStatVfs statvfs(String path) {
    return fstatvfs(null);
  }

  /** StatFs runs its own code over the host's statvfs, where Robolectric's reports no space. */
  @Implements(StatFs.class)
  public static class HostStatFs {}
}
