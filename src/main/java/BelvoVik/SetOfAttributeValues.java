/*
 * Encodes a list of AttributeValue items under type code 49. Any item of another type fails with
 * error 222, and createElement returns a new AttributeValue when the base class needs an element.
 */
package BelvoVik;

class SetOfAttributeValues extends ElementListBase {

   // Constructor

   public SetOfAttributeValues() {
      typeCode = 49;
   }

   // Encoding methods

   @Override
   public void encode(WriterSink sink) throws BaseException {
      WriterSink binaryWriter = new WriterSink();

      for (int i = 0; i < items.size(); i++) {
         Object item = items.get(i);

         // Items are encoded in list order into a temporary sink, so one bad item aborts before
         // any bytes reach the caller's sink.
         if (item instanceof AttributeValue == true) {
            ((AttributeValue) item).encode(binaryWriter);
         } else {
            throw new BaseException(222,
                  "Type validation error in SetOfAttributeValues.");
         }
      }

      binaryWriter.writeTag(typeCode);

      sink.write(binaryWriter.toByteArray());
   }

   // Creation

   @Override
   protected BaseWriter createElement() {
      return new AttributeValue();
   }
}
