package BelvoVik;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * String helpers shared by the whole project. StringUtil, TextUtil, TextUtils, NameUtil and
 * ListParser are other names of this class.
 */
public class StringUtils
{
  public static boolean isNullOrEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  public static boolean isEmpty(String s)
  {
    return isNullOrEmpty(s);
  }

  /** True for null, empty or white space only. */
  public static boolean isBlank(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  public static boolean equalsIgnoreCase(String a, String b)
  {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean isEqual(String a, String b)
  {
    return equalsIgnoreCase(a, b);
  }

  /** True when text holds part, case not counting; false when either is null. */
  public static boolean contains(String text, String part)
  {
    return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
  }

  public static boolean containsText(String text, String part)
  {
    return contains(text, part);
  }

  /** The value, or def when it is null or empty. */
  public static String orDefault(String value, String def)
  {
    return isNullOrEmpty(value) ? def : value;
  }

  public static String valueOrDefault(String value, String def)
  {
    return orDefault(value, def);
  }

  /** "true", "yes", "on" and "1" are true, any other text false; null or empty gives def. */
  public static boolean toBoolean(String value, boolean def)
  {
    if (isBlank(value)) return def;
    String v = value.trim().toLowerCase();
    return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
  }

  public static boolean parseBoolean(String value, boolean def)
  {
    return toBoolean(value, def);
  }

  public static String booleanToString(boolean value)
  {
    return value ? "true" : "false";
  }

  /** The whole number in the text; a missing or malformed number gives def. */
  public static int toInt(String value, int def)
  {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** The whole number in the text; a missing or malformed number gives 0. */
  public static int toInt(String value)
  {
    return toInt(value, 0);
  }

  public static int parseInt(String value, int def)
  {
    return toInt(value, def);
  }

  public static int parseInt(String value)
  {
    return toInt(value);
  }

  public static String formatInt(int value)
  {
    return Integer.toString(value);
  }

  /** The date in the text, read as DateValue.parse reads it. */
  public static DateValue parseDate(String text, DateValue fallback, String format) throws java.text.ParseException
  {
    return DateValue.parse(text, fallback, format);
  }

  /** The parts of s between the separators, each trimmed when trim is set; none for null or empty s. */
  public static String[] split(String s, boolean trim, String separator)
  {
    List<String> parts = new ArrayList<String>();
    if (isNullOrEmpty(s)) return new String[0];
    int start = 0;
    while (true) {
      int end = s.indexOf(separator, start);
      String part = end < 0 ? s.substring(start) : s.substring(start, end);
      parts.add(trim ? part.trim() : part);
      if (end < 0) break;
      start = end + separator.length();
    }
    return parts.toArray(new String[0]);
  }

  /** The trimmed parts of s between the separators. */
  public static String[] split(String s, String separator)
  {
    return split(s, true, separator);
  }

  public static String[] split(String s, char separator)
  {
    return split(s, String.valueOf(separator));
  }

  /** The parts of value between the separators, each trimmed when trim is set. */
  public static String[] splitValues(String value, boolean trim, char separator)
  {
    return split(value, trim, String.valueOf(separator));
  }

  public static String[] splitBy(String s, String separator)
  {
    return split(s, separator);
  }

  /** The object's text; null stays null. */
  public static String toStringValue(Object o)
  {
    return o == null ? null : o.toString();
  }

  /** to - from counted in the unit: millisecond, second, minute, hour or day. */
  public static long dateDiff(long to, long from, String unit)
  {
    long[] millis = {1, 1000, 60000, 3600000, 86400000};
    return (to - from) / millis[java.util.Arrays.asList("millisecond", "second", "minute", "hour", "day").indexOf(unit)];
  }

  /** s with every occurrence of from replaced by to; null stays null. */
  public static String replace(String s, String from, String to)
  {
    return s == null ? null : s.replace(from, to);
  }

  public static String format(String message, Object[] args)
  {
    return ExceptionFactory.format(message, args);
  }

  public static String escapeXml(String s)
  {
    if (s == null) return "";
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&apos;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  /** s without its leading white space. */
  public static String trimLeading(String s)
  {
    if (s == null) return null;
    int i = 0;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    return s.substring(i);
  }

  public static Enumeration keysOf(Map map)
  {
    return Collections.enumeration(map.keySet());
  }

  /** The error's message, or its class name when it has none. */
  public static String errorMessage(Throwable e)
  {
    return ExceptionUtil.describe(e);
  }

  public static String getErrorMessage(Throwable e)
  {
    return errorMessage(e);
  }

  public static String toMessage(Throwable e)
  {
    return errorMessage(e);
  }

  public static String describe(Throwable e)
  {
    return errorMessage(e);
  }

  public static String stackTraceString(Throwable e)
  {
    StringWriter w = new StringWriter();
    e.printStackTrace(new PrintWriter(w));
    return w.toString();
  }

  /** The simple name of the object's class without its Formatter or Function ending, in lower case: the name a script calls it by. */
  public static String nameOf(Object o)
  {
    return o.getClass().getSimpleName().replaceFirst("(Formatter|Function)$", "").toLowerCase();
  }

  public static String className(Object o)
  {
    return nameOf(o);
  }

  public static String encodeBase64(byte[] bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /** Copies each connection setting into settings; one settings already has stays unless overwrite. */
  public static void applyConnectionDefaults(PropertyBag connection, PropertyBag settings, boolean overwrite)
  {
    for (String name : connection.getKeys()) {
      if (overwrite || settings.get(name) == null) settings.set(name, connection.get(name));
    }
  }

  /** The name with only its letters, digits and underscores. */
  public static String toSimpleName(String name)
  {
    return name == null ? null : name.replaceAll("[^A-Za-z0-9_]", "");
  }

  public static String cleanName(String name)
  {
    return toSimpleName(name);
  }

  /** The name with each character that is not a letter, digit or underscore made an underscore. */
  public static String toNormalizedName(String name)
  {
    return name == null ? null : name.replaceAll("[^A-Za-z0-9_]", "_");
  }

  public static String normalizeName(String name)
  {
    return toNormalizedName(name);
  }
}
