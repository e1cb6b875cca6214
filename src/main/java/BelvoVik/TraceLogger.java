package BelvoVik;

/**
 * The name under which some callers reach Logger; its getLogger and forFile are Logger's.
 */
public class TraceLogger extends Logger
{
  private TraceLogger(String file)
  {
    super(file);
  }
}
