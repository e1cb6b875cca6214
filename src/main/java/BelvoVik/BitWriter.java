package BelvoVik;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Packs codes into bytes least significant bit first and writes each full byte to a stream.
 */
class BitWriter {
   private final OutputStream out;
   private int buffer;
   private int count;

   BitWriter(OutputStream out) {
      this.out = out;
   }

   // Write the low length bits of code
   public void write(short code, byte length) {
      buffer |= (code & ((1 << length) - 1)) << count;
      count += length;
      while (count >= 8) {
         put(buffer);
         buffer >>>= 8;
         count -= 8;
      }
   }

   // Write the bits still held, padded with zeros to a byte
   public void flush() {
      if (count > 0)
         put(buffer);
      buffer = 0;
      count = 0;
   }

   private void put(int b) {
      try {
         out.write(b);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
