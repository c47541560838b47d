package com.facebook.oxygen.appmanager.ui.landing;

/** Takes the network the user chose (2 any network, 3 Wi-Fi only) and starts the install. */
interface NetworkStateSetter {
  void setNetworkPolicy(int networkPolicy);
}
