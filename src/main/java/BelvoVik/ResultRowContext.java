package BelvoVik;

/**
 * The property bag view of one result row, as it is handed to a RequestSink: reading and setting
 * a name reads and sets the row's column.
 */
public class ResultRowContext extends PropertyBag
{
  private final ResultRow row;
  private boolean includeHeader = true;

  public ResultRowContext(ResultRow row)
  {
    this.row = row;
  }

  @Override
  public String get(String name)
  {
    return row.getValue(name);
  }

  @Override
  public void set(String name, String value)
  {
    row.setValue(name, value);
  }

  /** Whether a formatter writes a header before the row. */
  public boolean isIncludeHeader()
  {
    return includeHeader;
  }

  public void setIncludeHeader(boolean includeHeader)
  {
    this.includeHeader = includeHeader;
  }

  public ResultRow getRow()
  {
    return row;
  }

  public ResultRow getTargetRow()
  {
    return row;
  }
}
