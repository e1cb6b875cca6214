/*
 * Base64-encodes bytes: set format to 1, call setInput, then process(2) and read getOutput; the
 * constructor ignores its arguments.
 */
package BelvoVik;

import java.util.Base64;

/**
 * Encodes its input in the chosen format. Format 1 is Base64; action 2 encodes.
 */
public class Encoder
{
  public int format = 0;
  private byte[] input = new byte[0];
  private byte[] output = new byte[0];

  public Encoder(Object listener, Object owner) {}

  public void setInput(byte[] input)
  {
    this.input = input;
  }

  public byte[] getOutput()
  {
    return output;
  }

  public void process(int action) throws ComponentException
  {
    // Any other format or action fails with code 101 and leaves output unchanged.
    if (format != 1 || action != 2) {
      throw new ComponentException(101, "Unsupported format " + format + " or action " + action + ".");
    }
    output = Base64.getEncoder().encode(input);
  }
}
