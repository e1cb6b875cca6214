package BelvoVik;

// Last part of the sequence: an INTEGER, optional in CodecPipeline (absent until setPresent(true)).
class TrailerEncoder extends IntegerValue {

   private boolean present;

   public boolean isPresent() {
      return present;
   }

   public void setPresent(boolean present) {
      this.present = present;
   }
}
