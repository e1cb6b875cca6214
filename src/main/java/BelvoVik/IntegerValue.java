/*
 * Holds a signed int with type code 2. It encodes through the writer's int method and decodes from
 * up to four big-endian two's-complement bytes.
 */
package BelvoVik;

class IntegerValue extends EncodableBase {

   // Data Members.

   public int value;

   // Constructor.

   public IntegerValue() {
      typeCode = 2;
   }

   // Encoding methods.

   @Override
   public void encode(BinaryWriter writer) throws EncodingException {
      writer.writeInt(value, typeCode);
   }

   // Parsing methods.

   @Override
   protected void decode() {
      if (length > 4) {
         throw new EncodingException(446, "Error decoding.");
      }

      value = 0;

      // Sign extension: a set top bit starts from all ones. For bytes 0xFF 0x7F this gives -129.
      if ((data[0] & 0x80) != 0) {
         value = 0xFFFFFFFF;
      }

      for (int i = 0; i < length; i++) {
         value = (value << 8) | (data[i] & 0xFF);
      }
   }

}
