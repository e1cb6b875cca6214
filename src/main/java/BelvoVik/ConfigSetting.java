package BelvoVik;

/**
 * One configuration request, "Name", "Name[index]" or either followed by "=value". Without a
 * value it is a query.
 */
public class ConfigSetting
{
  private final String name;
  private final int index;
  private final String value;

  public ConfigSetting(String text)
  {
    int eq = text.indexOf('=');
    String key = (eq < 0 ? text : text.substring(0, eq)).trim();
    value = (eq < 0 ? null : text.substring(eq + 1));
    int br = key.indexOf('[');
    name = (br < 0 ? key : key.substring(0, br));
    index = (br < 0 ? -1 : Integer.parseInt(key.substring(br + 1, key.indexOf(']')).trim()));
  }

  public boolean is(String settingName)
  {
    return name.equalsIgnoreCase(settingName);
  }

  public int getIndex()
  {
    return index;
  }

  public boolean isQuery()
  {
    return value == null;
  }

  public String getValue()
  {
    return value;
  }
}
