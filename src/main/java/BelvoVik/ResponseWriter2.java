/*
 * Declares an output sink of nineteen emit methods that take text, numbers, flags, string lists
 * and raw bytes, including an open, close and finish group; the interface itself sets no call
 * order.
 */
package BelvoVik;

public  interface ResponseWriter2 {
      void emitIntText(int i, String s);
      void emitNamedInt(String s, int i, String s1);
      void emitTextCode(int i, String s);
      void emitPair(String s, String s1);
      void emitFlags(String s, boolean flags[]);
      void emitAttributes(String s, String s1, String s2, String s3, String s4, boolean flag);
      void emitNumberedText(String s, int i, String s1);
      void emitBytes(byte bytes[]);
      void emitString1(String s);
      void emitTriple(String s, String s1, String s2, boolean flag);
      void emitLabel(String s);
      void emitIndexedText(int i, String s);
      void emitList(String s, String items[]);
      void emitOpen(String s);
      void emitClose(String s);
      void emitFinish(String s);
      void emitKeyValue(String s, String s1);
      void emitQuadFlag(String s, String s1, String s2, boolean flag);
      void emitPairAlt(String s, String s1);
    }
