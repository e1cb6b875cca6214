package BelvoVik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named string values, in the order they were first set. Names are case-insensitive: a value set
 * as "Id:record0" is read as "id:record0". An indexed value i of a name is kept as "name#(i+1)".
 */
public class PropertyBag
{
  /** Lower-case name to the pair {name as first set, value}. */
  private final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

  public String get(String name)
  {
    String[] entry = entries.get(name.toLowerCase());
    return entry == null ? null : entry[1];
  }

  public String getValue(String name)
  {
    return get(name);
  }

  public void set(String name, String value)
  {
    String[] entry = entries.get(name.toLowerCase());
    if (entry == null) entries.put(name.toLowerCase(), new String[] {name, value});
    else entry[1] = value;
  }

  public void setValue(String name, String value)
  {
    set(name, value);
  }

  /** Sets the value at the 0-based index i of name, that is "name#(i+1)". */
  public void setIndexed(String name, String value, int i)
  {
    set(name + "#" + (i + 1), value);
  }

  public void setAt(String name, String value, int i)
  {
    setIndexed(name, value, i);
  }

  public void set(String name, String value, int i)
  {
    setIndexed(name, value, i);
  }

  /** The value at the 0-based index i of name, that is "name#(i+1)"; index 0 of a plain name is its value, as count tells. */
  public String get(String name, int i)
  {
    String value = get(name + "#" + (i + 1));
    return value == null && i == 0 ? get(name) : value;
  }

  public String getString(String name)
  {
    return get(name);
  }

  /** The number of indexed values name#1, name#2 ... that stand without a gap; 1 for a plain name. */
  public int count(String name)
  {
    int n = 0;
    while (get(name + "#" + (n + 1)) != null) n++;
    return n == 0 && get(name) != null ? 1 : n;
  }

  /** The names, as first set. */
  public String[] getKeys()
  {
    List<String> names = new ArrayList<String>();
    for (String[] entry : entries.values()) names.add(entry[0]);
    return names.toArray(new String[0]);
  }

  public String[] names()
  {
    return getKeys();
  }

  public String[] keys()
  {
    return getKeys();
  }

  /** The names that match the pattern, where "*" stands for any text and case does not count. */
  public String[] findKeys(String pattern)
  {
    String regex = "\\Q" + pattern.toLowerCase().replace("*", "\\E.*\\Q") + "\\E";
    List<String> names = new ArrayList<String>();
    for (Map.Entry<String, String[]> entry : entries.entrySet()) {
      if (entry.getKey().matches(regex)) names.add(entry.getValue()[0]);
    }
    return names.toArray(new String[0]);
  }
}
