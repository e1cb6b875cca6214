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

  /** The text's UTF-8 bytes. */
  public static byte[] toBytes(String s)
  {
    return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }
}
