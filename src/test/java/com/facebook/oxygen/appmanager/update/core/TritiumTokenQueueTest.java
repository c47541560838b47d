package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;

import com.facebook.oxygen.appmanager.download.HostDownloadManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a Tritium device with no eligibility token yet, the install queue holds an update until the
 * token it asks for is fetched, then installs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostApkCertificates.class, HostDownloadManager.class})
public class TritiumTokenQueueTest {
  @Test
  public void anUpdateQueuedForWantOfATokenIsInstalledOnceTheTokenIsFetched() throws Exception {
    assertEquals(UpdateState.SUCCESS, TritiumInstallTest.install(false).getState());
  }
}
