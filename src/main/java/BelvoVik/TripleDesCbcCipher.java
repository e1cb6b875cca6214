/*
 * Triple DES cipher: the constructor expands the key into three 32-int subkey schedules and marks
 * the cipher initialized, keyed and encrypting. runCipher then passes the current block and all
 * three schedules to the DES engine.
 */
package BelvoVik;

class TripleDesCbcCipher extends BlockCipherBase {

   // Data Members

   // Engine

   private int[] subKey1 = new int[32];
   private int[] subKey2 = new int[32];
   private int[] subKey3 = new int[32];

   // Constructor

   TripleDesCbcCipher(byte[] key, byte[] iv, int mode,
         int padding) {
      super(iv, 8, 8, mode, padding);

      // Load subkeys

      KeySchedule.loadKey(key, 0, subKey1);
      KeySchedule.loadKey(key, 8, subKey2);

      // A 24-byte key yields three separate schedules; any other length reuses the first as the
      // third, so a 16-byte key runs as K1, K2, K1.
      if (key.length == 24) {
         subKey3 = new int[32];
         KeySchedule.loadKey(key, 16, subKey3);
      } else {
         // With a 16 byte key the third subkey reuses the first.
         subKey3 = subKey1;
      }

      initialized = true;
      keyed = true;
      encrypting = true;
   }

   @Override
   protected void runCipher() throws Exception {
      DesEngine.crypt(block, subKey1, subKey2, subKey3);
   }

}
