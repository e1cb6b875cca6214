/*
 * Adapts TeaCipher to the shared block-cipher base: the key is expanded once into a four-int
 * schedule, and processBlock runs encryptBlock over the base's buffer with the configured round
 * count.
 */
package BelvoVik;

class BlockCipherMode extends BlockCipherBase
{
    private int[] keySchedule = new int[4];
    private int roundCount = 32;

    BlockCipherMode(byte[] key, byte[] iv, int mode, int padding, int rounds)
    {
        super(iv, 8, 8, mode, padding);
        
        TeaCipher.expandKey(key, keySchedule);
        
        this.roundCount = rounds;
        this.encrypting = true;
        this.chaining = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        TeaCipher.encryptBlock(this.buffer, this.keySchedule, this.roundCount);
    }
}
