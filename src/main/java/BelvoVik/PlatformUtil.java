package BelvoVik;

import java.nio.charset.StandardCharsets;

/**
 * Platform differences: which capabilities exist and how text becomes bytes.
 */
public final class PlatformUtil
{
  private PlatformUtil() {}

  /** Every capability is missing on Android and present elsewhere. */
  public static boolean isSupported(Capability capability)
  {
    return !System.getProperty("java.vendor", "").contains("Android");
  }

  public static byte[] toBytes(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String fromBytes(byte[] b)
  {
    return new String(b, StandardCharsets.UTF_8);
  }
}
