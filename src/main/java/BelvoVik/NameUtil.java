package BelvoVik;

/**
 * Another name of StringUtils.
 */
public class NameUtil extends StringUtils
{
  public static boolean sameName(String a, String b)
  {
    return equalsIgnoreCase(a, b);
  }
}
