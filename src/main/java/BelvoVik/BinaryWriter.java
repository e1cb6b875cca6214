package BelvoVik;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Collects DER bytes. Primitive elements are written whole; writeTag (wrap, wrapWithTag) turns all
 * written so far into the content of one constructed element.
 */
class BinaryWriter extends ByteArrayOutputStream {

   // Tag, length and content of one element.
   public void write(byte[] content, int tag) {
      write(tag);
      int n = content.length;
      if (n < 128) {
         write(n);
      } else {
         int count = (39 - Integer.numberOfLeadingZeros(n)) / 8;
         write(0x80 | count);
         for (int i = count - 1; i >= 0; i--) {
            write(n >>> (8 * i));
         }
      }
      write(content, 0, n);
   }

   public void write(String value, int tag) {
      write(value.getBytes(StandardCharsets.UTF_8), tag);
   }

   // Two's complement in the fewest bytes, as DER wants.
   public void writeInt(int value, int tag) {
      write(BigInteger.valueOf(value).toByteArray(), tag);
   }

   public void writeTag(int tag) {
      byte[] content = toByteArray();
      reset();
      write(content, tag);
   }

   public void wrap(int tag) {
      writeTag(tag);
   }

   public void wrapWithTag(int tag) {
      writeTag(tag);
   }

   @Override
   public void write(byte[] bytes) {
      write(bytes, 0, bytes.length);
   }

   public void append(byte[] bytes) {
      write(bytes);
   }
}
