/*
 * Checks the free space on the file system that holds an open file, and walks directory trees to
 * collect regular files together with their lstat data. ensureFreeSpace asks getAvailableBytes,
 * which reads fstatvfs and holds back a 32 MiB reserve, and stops the request with code 198 when
 * too little is left. collectFiles returns FileStat objects that are equal when device and inode
 * match, so hard links to the same file compare equal and collapse in hash-based sets.
 */
package com.facebook.oxygen.common.downloadmanager.impl;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.system.StructStatVfs;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class StorageUtils {

    /**
     * Example: with 100 MiB free on the file system the usable figure is 68 MiB, so a request for
     * 70 MiB throws and a request for 68 MiB passes. The context argument is not read.
     */
    public static void ensureFreeSpace(
            Context context,
            FileDescriptor fileDescriptor,
            long requiredSpace) throws StopRequestException, IOException {

        long availableSpace = getAvailableBytes(fileDescriptor);

        if (availableSpace >= requiredSpace) {
            return;
        }

        if (availableSpace < requiredSpace) {
            throw new StopRequestException(
                    198,
                    "Not enough free space; " + requiredSpace + " requested, " +
                            availableSpace + " available");
        }
    }

    private static long getAvailableBytes(FileDescriptor fileDescriptor) throws IOException {
        long bytesAvailable = 0;

        try {
            StructStatVfs stat = Os.fstatvfs(fileDescriptor);
            // Counts only blocks available to unprivileged callers, converted to bytes by
            // multiplying by the block size.
            bytesAvailable = stat.f_bavail * stat.f_bsize;
        } catch (ErrnoException e) {
            // The errno failure is turned into an IOException, so callers handle only IOException
            // and StopRequestException.
            throw e.rethrowAsIOException();
        }

        // Keep a 32 MiB reserve free.
        bytesAvailable -= 32 * 1024 * 1024;

        // The result is negative when less than the reserve is free, and then any positive request
        // fails.
        return bytesAvailable;
    }

    /**
     * Pairs a file with the lstat result taken once at construction; the stat is never refreshed.
     */
    static class FileStat {
        public final File file;
        public final StructStat stat;

        public FileStat(File file) throws ErrnoException {
            this.file = file;
            // lstat describes a symbolic link itself rather than its target.
            stat = Os.lstat(file.getAbsolutePath());
        }

        @Override
        public int hashCode() {
            long dev = stat.st_dev;
            long ino = stat.st_ino;
            // Folds each 64-bit id into 32 bits by xoring its halves, then combines them as
            // (devHash + 31) * 31 + inoHash, using the same two fields that equals compares.
            return ((int) (dev ^ (dev >>> 32)) + 31) * 31 + (int) (ino ^ (ino >>> 32));
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof FileStat) {
                FileStat otherFileStat = (FileStat) other;
                return otherFileStat.stat.st_dev == stat.st_dev
                        && otherFileStat.stat.st_ino == stat.st_ino;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the regular files under a root that belong to the given uid.
     *
     * @param root       file or directory to scan
     * @param exclude    name of a directory to skip
     * @param packageUid if -1 return all files under the root
     */
    static List<FileStat> collectFiles(File root, String exclude, int packageUid) {
        final ArrayList<FileStat> files = Lists.newArrayList();

        final LinkedList<File> pending = new LinkedList<File>();
        pending.add(root);

        // Breadth-first: directories go on the tail and are taken from the head, so shallower
        // entries are visited first.
        while (!pending.isEmpty()) {
            final File file = pending.removeFirst();

            // The exclude name is checked against every entry taken from the queue, at any depth
            // and including the root; a null exclude skips nothing, because a file name is never
            // null.
            if (Objects.equals(file.getName(), exclude)) {
                continue;
            }

            final File[] children = file.listFiles();
            // listFiles gives null for a plain file or an unreadable directory, so a root that is
            // itself a file yields an empty list.
            if (children == null) {
                continue;
            }

            for (File child : children) {
                if (child.isDirectory()) {
                    pending.add(child);
                } else if (child.isFile()) {
                    try {
                        // If lstat fails, the ErrnoException catch below drops this child and the
                        // walk goes on.
                        FileStat fileStat = new FileStat(child);
                        // Example: packageUid 10050 keeps only files owned by uid 10050, while -1
                        // keeps every regular file.
                        if (packageUid == -1 || fileStat.stat.st_uid == packageUid) {
                            files.add(fileStat);
                        }
                    } catch (ErrnoException ignored) {
                    }
                }
            }
        }

        return files;
    }
}
