package com.facebook.oxygen.appmanager.bleach;

import java.io.IOException;

/**
 * A source of information to drive {@link BleachEventFilter}: a list of event names we expect
 * to see.
 *
 * The file being parsed holds one event name per line. Lines beginning with a `#` are comments
 * and are skipped.
 */
public interface SchemaLoader {
  /**
   * Should load the schema, to be consumed by {@link BleachEventFilter Bleach}.
   *
   * @return the schema
   */
  BleachSchema load() throws IOException;
}
