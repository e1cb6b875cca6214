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
      BinaryWriter binaryWriter = new BinaryWriter();

      headerPart.encode(binaryWriter);
      bodyPart.encode(binaryWriter);
      trailerPart.encode(binaryWriter);

      binaryWriter.writeTag(typeCode);

      writer.write(binaryWriter.toByteArray());
   }

   @Override
   protected int decodeSegment(byte[] rawBuffer, int length) {

      int returnValue = headerPart.parse(rawBuffer, length);

      if (headerPart.complete == false) {
         return returnValue;
      }

      returnValue = bodyPart.parse(rawBuffer, returnValue);

      if (bodyPart.complete == false) {
         return returnValue;
      }

      returnValue = trailerPart.parse(rawBuffer, returnValue);

      if (trailerPart.complete == false) {
         return returnValue;
      }

      return decodeRemainder(rawBuffer, returnValue);
   }
}
