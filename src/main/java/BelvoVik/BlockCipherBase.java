package BelvoVik;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Runs a block function in the modes of BlockCipherMode2 (1 CBC, 2 ECB, 3 CFB, 4 OFB) and in
 * 5 CTS (CBC with ciphertext stealing, the last two blocks swapped) and 6 OFB with 8-bit feedback.
 * Padding: 0 PKCS #7, 1 zeros, 2 none, 3 ANSI X9.23, 4 ISO 10126; it is added before encrypting
 * and taken off after decrypting in every mode.
 * The block function works in place on buffer (also named block): ECB, CBC and CTS run
 * processBlock() when encrypting and decrypt() otherwise, the feedback modes always
 * processBlock(). A subclass gives the directions its cipher has; runCipher() is the forward
 * one that processBlock() runs by default. A message runs on from call to call until
 * processFinal; with chaining the next message goes on from its last block, without it the next
 * one starts again from the IV.
 */
abstract class BlockCipherBase extends BlockCipherMode2 {
    protected byte[] block;
    protected boolean encrypting = false;
    protected boolean chaining = false;
    // Raised by a subclass once its key is loaded.
    protected boolean keyed = false;

    private byte[] register;
    private int used;

    protected BlockCipherBase(byte[] iv, int blockSize, int outputLength, int mode, int padding) {
        super(iv, blockSize, outputLength, mode, padding);
        block = buffer;
        restart();
    }

    protected void processBlock() throws Exception {
        runCipher();
    }

    protected void decrypt() throws Exception {
        throw new Exception("This cipher only encrypts.");
    }

    protected void runCipher() throws Exception {
        throw new Exception("This cipher only decrypts.");
    }

    private void restart() {
        register = iv == null ? new byte[blockSize] : iv.clone();
        used = 0;
    }

    @Override
    public int processMode(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
        if (mode == 5)
            processCbc(data, offset, length, dst, dstOff);
        else if (mode == 6)
            processFeedback(data, offset, length, dst, dstOff);
        else
            return super.processMode(data, offset, length, dst, dstOff);
        return length;
    }

    @Override
    public byte[] processFinal(byte[] data, int offset, int length) throws Exception {
        byte[] in = Arrays.copyOfRange(data, offset, offset + length);
        if (encrypting) in = pad(in);

        int n = in.length;
        int tail = mode == 5 && n > blockSize ? blockSize + (n - 1) % blockSize + 1 : 0;
        if ((mode == 1 || mode == 2 || mode == 5 && tail == 0) && n % blockSize != 0)
            throw new Exception("The data is not a whole number of blocks.");

        byte[] out = new byte[n];
        processMode(in, 0, n - tail, out, 0);
        if (tail > 0) steal(in, n - tail, tail - blockSize, out);
        finished = true;
        if (!chaining) restart();
        return encrypting ? out : unpad(out);
    }

    private void cipher() throws Exception {
        if (encrypting) processBlock(); else decrypt();
    }

    @Override
    protected void processEcb(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
        for (int i = 0; i < length; i += blockSize) {
            System.arraycopy(data, offset + i, buffer, 0, blockSize);
            cipher();
            System.arraycopy(buffer, 0, dst, dstOff + i, blockSize);
        }
    }

    @Override
    protected void processCbc(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
        for (int i = 0; i < length; i += blockSize) {
            byte[] in = Arrays.copyOfRange(data, offset + i, offset + i + blockSize);
            for (int j = 0; j < blockSize; j++)
                buffer[j] = (byte) (encrypting ? in[j] ^ register[j] : in[j]);
            cipher();
            for (int j = 0; j < blockSize; j++)
                dst[dstOff + i + j] = (byte) (encrypting ? buffer[j] : buffer[j] ^ register[j]);
            register = encrypting ? buffer.clone() : in;
        }
    }

    @Override
    protected void processCfb(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
        processFeedback(data, offset, length, dst, dstOff);
    }

    @Override
    protected void processOfb(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
        processFeedback(data, offset, length, dst, dstOff);
    }

    /**
     * CFB, OFB and 8-bit OFB byte by byte: the key stream is the encrypted register. CFB feeds
     * back the cipher text, OFB the key stream block, 8-bit OFB shifts one key stream byte in.
     */
    private void processFeedback(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception {
        for (int i = 0; i < length; i++) {
            if (used == 0) {
                System.arraycopy(register, 0, buffer, 0, blockSize);
                processBlock();
            }
            byte in = data[offset + i];
            byte out = (byte) (in ^ buffer[used]);
            if (mode == 6) {
                System.arraycopy(register, 1, register, 0, blockSize - 1);
                register[blockSize - 1] = buffer[0];
            } else {
                register[used] = mode == 4 ? buffer[used] : encrypting ? out : in;
                used = (used + 1) % blockSize;
            }
            dst[dstOff + i] = out;
        }
    }

    /**
     * The last two blocks of CTS at data[at..]: a whole one and one of last bytes (1 to
     * blockSize). Out gets the cipher of the zero-filled last block first, then the first last
     * bytes of the cipher of the whole block, whose other bytes the last block carries.
     */
    private void steal(byte[] data, int at, int last, byte[] out) throws Exception {
        if (encrypting) {
            processCbc(data, at, blockSize, out, at);
            byte[] whole = Arrays.copyOfRange(out, at, at + blockSize);
            byte[] end = Arrays.copyOf(Arrays.copyOfRange(data, at + blockSize, at + blockSize + last), blockSize);
            processCbc(end, 0, blockSize, out, at);
            System.arraycopy(whole, 0, out, at + blockSize, last);
        } else {
            System.arraycopy(data, at, buffer, 0, blockSize);
            decrypt();
            byte[] whole = buffer.clone();
            System.arraycopy(data, at + blockSize, whole, 0, last);
            for (int j = 0; j < last; j++)
                out[at + blockSize + j] = (byte) (buffer[j] ^ data[at + blockSize + j]);
            processCbc(whole, 0, blockSize, out, at);
        }
    }

    private byte[] pad(byte[] in) {
        int rest = in.length % blockSize;
        int count = padding == 2 || padding == 1 && rest == 0 ? 0 : blockSize - rest;
        byte[] out = Arrays.copyOf(in, in.length + count);
        if (padding == 4) {
            byte[] random = new byte[count];
            new SecureRandom().nextBytes(random);
            System.arraycopy(random, 0, out, in.length, count);
        }
        for (int i = in.length; i < out.length; i++)
            if (padding == 0 || padding >= 3 && i == out.length - 1) out[i] = (byte) count;
        return out;
    }

    private byte[] unpad(byte[] out) throws Exception {
        int n = out.length;
        if (padding == 1) {
            while (n > 0 && out[n - 1] == 0) n--;
        } else if (padding != 2) {
            int count = n == 0 ? 0 : out[n - 1] & 0xFF;
            if (count < 1 || count > blockSize || count > n)
                throw new Exception("The padding is invalid.");
            n -= count;
        }
        return Arrays.copyOf(out, n);
    }
}
