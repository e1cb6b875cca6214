/*
 * Each call creates a new empty file whose name starts with form and ends with .tmp.
 */
package BelvoVik;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files in the system's temp folder.
 */
public final class TempFiles
{
  private TempFiles() {}

  public static File create() throws ComponentException
  {
    try {
      return File.createTempFile("form", ".tmp");
    } catch (IOException e) {
      // Any IOException becomes ComponentException code 304 with the cause's message.
      throw new ComponentException(304, "Could not create temporary file: " + e.getMessage());
    }
  }
}
