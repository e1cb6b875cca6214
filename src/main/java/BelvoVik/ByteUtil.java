package BelvoVik;

import java.util.Arrays;

public class ByteUtil
{
  /** A copy of length bytes of data from offset on. */
  public static byte[] copyRange(byte[] data, int offset, int length)
  {
    return Arrays.copyOfRange(data, offset, offset + length);
  }
}
