// Stand-in for the maker's analytics library (analytics2): the current connection type.
package com.facebook.analytics2.logger;

/** Describes the network the device is on, e.g. "wifi-none". */
public interface ConnectionTypeSource {

  String getConnectionType();
}
