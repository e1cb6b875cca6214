package BelvoVik;

// The name some lists give ElementListBase; they make their elements in createEntry.
abstract class Asn1SequenceOf extends ElementListBase {

   protected abstract BaseWriter createEntry();

   @Override
   protected BaseWriter createElement() {
      return createEntry();
   }
}
