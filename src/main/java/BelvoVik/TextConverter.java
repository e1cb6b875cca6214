package BelvoVik;

import java.nio.charset.StandardCharsets;

/**
 * Turns text into the byte string the encoders work with: one char per byte of its UTF-8 form.
 */
public final class TextConverter
{
  private TextConverter() {}

  public static String convert(String s)
  {
    return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
  }
}
