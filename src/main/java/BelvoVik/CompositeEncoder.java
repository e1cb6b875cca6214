/*
 * Encodes a fixed three-part structure (header, body, trailer) under type code 48. Decoding parses
 * the same three parts in the same order, each starting at the offset where the previous part
 * stopped.
 */
package BelvoVik;

class CompositeEncoder extends EncodableBase {

   HeaderEncoder headerPart;
   BodyEncoder bodyPart;
   TrailerEncoder trailerPart;

   public CompositeEncoder() {

      headerPart = new HeaderEncoder();
      bodyPart = new BodyEncoder();
      trailerPart = new TrailerEncoder();

      typeCode = 48;
   }

   @Override
   public void encode(BinaryWriter writer) throws EncodingException {
      // The parts are encoded into a separate writer, so their combined bytes and the tag reach
      // the caller's writer in one write.
      BinaryWriter binaryWriter = new BinaryWriter();

      headerPart.encode(binaryWriter);
      bodyPart.encode(binaryWriter);
      trailerPart.encode(binaryWriter);

      binaryWriter.writeTag(typeCode);

      writer.write(binaryWriter.toByteArray());
   }

   @Override
   protected int decodeSegment(byte[] rawBuffer, int offset) {

      int position = headerPart.parse(rawBuffer, offset);

      // A part that is not complete stops decoding here and returns its position, so later parts
      // are never parsed from an unfinished offset.
      if (headerPart.complete == false) {
         return position;
      }

      position = bodyPart.parse(rawBuffer, position);

      if (bodyPart.complete == false) {
         return position;
      }

      position = trailerPart.parse(rawBuffer, position);

      if (trailerPart.complete == false) {
         return position;
      }

      return decodeRemainder(rawBuffer, position);
   }
}
