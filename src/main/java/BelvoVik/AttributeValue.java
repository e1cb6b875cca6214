package BelvoVik;

// AttributeValue ::= ANY: keeps the tag and content it was parsed from (typeCode, data) and writes them.
class AttributeValue extends BaseWriter {

   @Override
   public void encode(WriterSink sink) {
      sink.write(data, typeCode);
   }
}
