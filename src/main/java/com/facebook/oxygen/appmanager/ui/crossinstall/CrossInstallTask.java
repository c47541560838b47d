/*
 * Runnable that performs one cross install off the caller's thread, queued by
 * CrossInstaller.install. An IOException or JSONException from fetching or parsing release data
 * becomes an install-failed notification for the package plus an error log entry. Other exceptions
 * are not caught here.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import java.io.IOException;

import org.json.JSONException;

class CrossInstallTask implements Runnable{
    final CrossInstaller crossInstaller;
    final boolean userRequested;
    final String packageName;

     CrossInstallTask(CrossInstaller crossInstaller, boolean userRequested, String packageName){
        this.crossInstaller=crossInstaller;
        this.userRequested=userRequested;
        this.packageName=packageName;
    }
    @Override
    public void run(){
        try{
            crossInstaller.doInstall(userRequested,packageName);
        }catch(IOException|JSONException e){
            crossInstaller.updateNotifier.get()
              .showInstallFailedNotification(packageName);
            crossInstaller.errorReporter.get()
              .logError("CrossInstaller", "install step failed", e);
        }
    }
}
