// Stand-in for the maker's crash reporting library (acra): a report sender that can be switched.
package com.facebook.acra.sender;

/** A sender that hands reports on to another sender, which can be replaced. */
public interface FlexibleReportSender extends ReportSender {

  void setReportSender(ReportSender reportSender);

  /** Returns whether the sender now posts to the given host. */
  boolean setHost(String host);

  void setSkipSslCertsChecks(boolean skipSslCertsChecks);

  void setProxy(java.net.Proxy proxy);

  boolean supportsMultipart();
}
