/*
 * Orders DownloadInfo entries by ascending downloadId; the stored fragment is never read by
 * compare.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import com.facebook.oxygen.appmanager.download.DownloadInfo;

import java.util.Comparator;

class DownloadIdComparator implements Comparator<DownloadInfo> {

  final DownloadListFragment fragment;

  DownloadIdComparator(DownloadListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public int compare(DownloadInfo o1, DownloadInfo o2) {
    return compareById(o1, o2);
  }

  public int compareById(DownloadInfo o1, DownloadInfo o2) {
    long id1 = o1.downloadId;
    long id2 = o2.downloadId;

    // Uses an explicit three-way test because subtracting the two longs and narrowing the result
    // to int could give the wrong sign.
    return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
  }
}
