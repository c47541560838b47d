/*
 * Orders releases by integer version code, ascending, so that Collections.max in
 * CrossInstaller.selectLatestRelease picks the newest release. The comparison uses only the two
 * releases.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

import java.util.Comparator;

class VersionCodeComparator implements Comparator<ReleaseInfo>{
    final CrossInstaller crossInstaller;

     VersionCodeComparator(CrossInstaller crossInstaller){
        this.crossInstaller=crossInstaller;
    }
    @Override
    public int compare(ReleaseInfo lhs,ReleaseInfo rhs){
        return compareVersionCodes(lhs,rhs);
    }
    public int compareVersionCodes(ReleaseInfo lhs,ReleaseInfo rhs){
        // Integer.compare gives the sign without subtraction, so version codes at opposite ends of
        // the int range still compare correctly.
        return Integer.compare(lhs.versionCode,rhs.versionCode);
    }
}
