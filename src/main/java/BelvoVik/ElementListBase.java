package BelvoVik;

import java.util.ArrayList;
import java.util.List;

/**
 * SEQUENCE OF / SET OF: the items, and parsing of the content into elements made by createElement.
 */
abstract class ElementListBase extends BaseWriter {

   public List<Object> items = new ArrayList<>();

   protected abstract BaseWriter createElement();

   @Override
   protected int read(byte[] buffer, int offset) {
      int end = offset + length;
      while (offset < end) {
         BaseWriter item = createElement();
         offset = item.parse(buffer, offset);
         if (!item.complete) {
            return offset;
         }
         items.add(item);
      }
      return decodeRemainder(buffer, offset);
   }
}
