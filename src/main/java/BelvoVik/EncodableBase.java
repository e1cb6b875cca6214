package BelvoVik;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One DER element. Writing has four names (encode to a BinaryWriter or a WriterSink, write, writeTo);
 * each subclass overrides one and the others lead to it. Parsing reads tag and length, then the
 * content through decodeSegment (read): a primitive keeps its content bytes and decodes them in
 * decode(), a constructed element parses its parts.
 */
abstract class EncodableBase implements Asn1Encodable {

   // The DER tag, under the names the subclasses use; parse keeps the tag it read in typeCode.
   public int typeCode, type, tag;

   // Text of a primitive value.
   public String value;

   // Content length and content bytes of the parsed element.
   protected int length;
   protected byte[] data;

   // True once the whole element was in the buffer and has been parsed.
   public boolean complete;

   // Encoding methods.

   public void encode(BinaryWriter writer) throws BaseException {
      WriterSink sink = new WriterSink();
      encode(sink);
      writer.write(sink.toByteArray());
   }

   @Override
   public void encode(WriterSink sink) throws BaseException {
      write(sink);
   }

   public void write(WriterSink sink) throws BaseException {
      writeTo(sink);
   }

   public void writeTo(WriterSink sink) throws BaseException {
      encode((BinaryWriter) sink);
   }

   // Parsing methods.

   // Parses the element at offset and returns the offset after it; returns offset, with complete
   // false, when the buffer does not hold the whole element.
   public int parse(byte[] buffer, int offset) {
      complete = false;
      int pos = offset + 2;
      if (pos > buffer.length) {
         return offset;
      }
      typeCode = buffer[offset] & 0xFF;
      length = buffer[offset + 1] & 0xFF;
      if (length > 0x80) {
         int count = length & 0x7F;
         if (pos + count > buffer.length) {
            return offset;
         }
         for (length = 0; count > 0; count--) {
            length = (length << 8) | (buffer[pos++] & 0xFF);
         }
      }
      if (length < 0 || length > buffer.length - pos) {
         return offset;
      }
      // The content is read from a buffer that ends where the element ends, so nothing after it is read.
      return decodeSegment(Arrays.copyOf(buffer, pos + length), pos);
   }

   public int decode(byte[] buffer, int offset) {
      return parse(buffer, offset);
   }

   protected int decodeSegment(byte[] buffer, int offset) {
      return read(buffer, offset);
   }

   protected int read(byte[] buffer, int offset) {
      data = Arrays.copyOfRange(buffer, offset, offset + length);
      decode();
      return decodeRemainder(buffer, offset + length);
   }

   protected void decode() {
      value = new String(data, StandardCharsets.UTF_8);
   }

   protected int decodeRemainder(byte[] buffer, int offset) {
      complete = true;
      return offset;
   }

   protected int finishRead(byte[] buffer, int offset) {
      return decodeRemainder(buffer, offset);
   }

   protected int readTag(byte[] buffer, int offset) {
      return buffer[offset] & 0xFF;
   }
}
