package BelvoVik;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One result row: each column name holds a Vector of values, the first of which is its value.
 * Column names are looked up without regard to case.
 */
public class ResultRow
{
  private final LinkedHashMap<String, Vector> values = new LinkedHashMap<String, Vector>();

  private String keyOf(String name)
  {
    if (values.containsKey(name)) return name;
    for (String key : values.keySet()) {
      if (key.equalsIgnoreCase(name)) return key;
    }
    return null;
  }

  /** The first value of the column, or null when the row has none. */
  public String getValue(String name)
  {
    String key = keyOf(name);
    Vector entry = key == null ? null : values.get(key);
    return entry == null || entry.isEmpty() || entry.get(0) == null ? null : entry.get(0).toString();
  }

  /** The first value of the column; with exact set the name must match in case too. */
  public String getValue(String name, boolean exact)
  {
    return exact && !values.containsKey(name) ? null : getValue(name);
  }

  /** All values of the column, or null when the row has no such column. */
  public Vector getEntry(String name)
  {
    String key = keyOf(name);
    return key == null ? null : values.get(key);
  }

  /** Makes entry the column's values. */
  public void putEntry(String name, Vector entry)
  {
    values.remove(keyOf(name));
    values.put(name, entry);
  }

  /** A new row with the row's columns; with deep set their values are copied, otherwise shared. */
  public static ResultRow copyOf(ResultRow row, boolean deep)
  {
    ResultRow copy = new ResultRow();
    if (deep) copy.putValues(row.values);
    else copy.values.putAll(row.values);
    return copy;
  }

  public String get(String name)
  {
    return getValue(name);
  }

  public String getColumn(String name)
  {
    return getValue(name);
  }

  /** Makes value the column's only value. */
  public void setValue(String name, String value)
  {
    String key = keyOf(name);
    values.remove(key);
    Vector entry = new Vector();
    entry.add(value);
    values.put(name, entry);
  }

  public void set(String name, String value)
  {
    setValue(name, value);
  }

  public void putValue(String name, String value)
  {
    setValue(name, value);
  }

  /** The columns and their values, in the order they were set. */
  public HashMap getValues()
  {
    return new LinkedHashMap<String, Vector>(values);
  }

  public HashMap values()
  {
    return getValues();
  }

  /** Sets each column of the map; a later column replaces an earlier one of the same name. */
  public void putValues(Map fields)
  {
    for (Object name : fields.keySet()) {
      Object entry = fields.get(name);
      values.remove(keyOf((String) name));
      Vector copy = new Vector();
      if (entry instanceof Vector) copy.addAll((Vector) entry);
      else copy.add(entry);
      values.put((String) name, copy);
    }
  }

  public void addValues(Map fields)
  {
    putValues(fields);
  }

  public void addAll(Map fields)
  {
    putValues(fields);
  }

  public void append(ResultRow row)
  {
    putValues(row.values);
  }

  public ResultRow getRow()
  {
    return this;
  }
}
