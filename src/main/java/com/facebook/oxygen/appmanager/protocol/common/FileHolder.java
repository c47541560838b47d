/*
 * Wraps a single File reference that is set once by the constructor and read back through getFile.
 */
package com.facebook.oxygen.appmanager.protocol.common;

import java.io.File;

public class FileHolder
{
  private File file;

  public FileHolder(File file)
  {
    this.file = file;
  }

  public File getFile()
  {
    return this.file;
  }
}
