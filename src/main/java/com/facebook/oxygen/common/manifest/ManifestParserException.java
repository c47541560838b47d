/*
 * Signals a manifest parsing failure as an IOException, with or without a cause.
 */
package com.facebook.oxygen.common.manifest;

import java.io.IOException;

public class ManifestParserException extends IOException {
  public ManifestParserException(String detailMessage) {
    super(detailMessage);
  }

  public ManifestParserException(String detailMessage, Throwable cause) {
    super(detailMessage, cause);
  }
}
