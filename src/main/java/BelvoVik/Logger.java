package BelvoVik;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends log lines to the file that the logfile setting names; with no file it writes nothing.
 */
public class Logger
{
  private final String file;

  protected Logger(String file)
  {
    this.file = file;
  }

  public static Logger getLogger(String file)
  {
    return new Logger(file);
  }

  public static Logger forFile(String file)
  {
    return getLogger(file);
  }

  public static Logger get(String file)
  {
    return getLogger(file);
  }

  /** Writes the message with each {n} replaced by args[n], tagged with its level. */
  public void log(int level, String message, String[] args)
  {
    if (file == null || file.length() == 0) return;
    synchronized (Logger.class) {
      try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
        out.println(new Date() + " [" + level + "] " + ExceptionFactory.format(message, (Object[]) args));
      } catch (IOException e) {
        // a log that cannot be written must not stop the operation
      }
    }
  }
}
