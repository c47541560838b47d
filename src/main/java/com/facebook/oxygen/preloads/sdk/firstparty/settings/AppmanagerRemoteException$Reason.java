/*
 * Tags int values as AppmanagerRemoteException reasons; source retention means it has no runtime
 * effect.
 */
package com.facebook.oxygen.preloads.sdk.firstparty.settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AppmanagerRemoteException$Reason {
}
