/*
 * Encodes and decodes one OtherPrimeInfo. encode writes prime, exponent and coefficient, each with
 * 2, and marks the three with tag 48 before they go to the sink. read parses three values in that
 * same order, then decodes the rest.
 */
package BelvoVik;

import java.math.BigInteger;

// OtherPrimeInfo ::= SEQUENCE { prime INTEGER, exponent INTEGER, coefficient INTEGER }
class OtherPrimeInfo extends BaseWriter {

   public BigInteger prime, exponent, coefficient;

   @Override
   public void encode(WriterSink sink) {
      WriterSink parts = new WriterSink();
      parts.write(prime.toByteArray(), 2);
      parts.write(exponent.toByteArray(), 2);
      parts.write(coefficient.toByteArray(), 2);
      parts.writeTag(48);
      sink.write(parts.toByteArray());
   }

   @Override
   protected int read(byte[] buffer, int offset) {
      BigInteger[] values = new BigInteger[3];
      for (int i = 0; i < 3; i++) {
         AttributeValue part = new AttributeValue();
         offset = part.parse(buffer, offset);
         // The bytes are read as big-endian two's complement, as toByteArray writes them.
         values[i] = new BigInteger(part.data);
      }
      prime = values[0];
      exponent = values[1];
      coefficient = values[2];
      return decodeRemainder(buffer, offset);
   }
}
