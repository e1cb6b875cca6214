/*
 * Decrypts 8-byte blocks with the BlowfishCore routines, using 18 subkeys and four 256-entry
 * tables expanded from the key when the stream is built; the base class gets the IV, block size,
 * mode and padding.
 */
package BelvoVik;

class BlockCipherStream extends BlockCipherBase {
  
  private int[] subkeys = new int[18];
  
  private int[] sboxOne = new int[256];
  
  private int[] sboxTwo = new int[256];
  
  private int[] sboxThree = new int[256];
  
  private int[] sboxFour = new int[256];
  
  /**
   * The stream is marked keyed and initialized at once, so the base can process blocks straight
   * away.
   */
  BlockCipherStream(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    BlowfishCore.expandKey(key, subkeys, sboxOne, sboxTwo, sboxThree, sboxFour);
    this.keyed = true;
    this.initialized = true;
    
  }
  
  @Override
  protected void decrypt() throws Exception {
    BlowfishCore.decryptBlock(block, subkeys, sboxOne, sboxTwo, sboxThree, sboxFour);
  }
  
}
