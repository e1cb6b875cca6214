package BelvoVik;

/**
 * Another name of StringUtils.
 */
public class ListParser extends StringUtils
{
  public static String[] parse(String list, String separator, boolean keepSpaces)
  {
    return split(list, !keepSpaces, separator);
  }
}
