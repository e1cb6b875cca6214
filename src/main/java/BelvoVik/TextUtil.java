package BelvoVik;

/**
 * Another name of StringUtils.
 */
public class TextUtil extends StringUtils
{
  public static boolean sameText(String a, String b)
  {
    return equalsIgnoreCase(a, b);
  }

  public static String messageOf(Throwable e)
  {
    return errorMessage(e);
  }

  /** True for a non-empty text of decimal digits only. */
  public static boolean isNumeric(String s)
  {
    return !isNullOrEmpty(s) && s.chars().allMatch(Character::isDigit);
  }
}
