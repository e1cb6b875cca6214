package BelvoVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/**
 * The work behind BlockCipherWrapper, with its algorithm, mode and padding values, over a
 * TeaCipher transform. Without a key, the key (16 bytes) and, unless an IV is set, the IV
 * (8 bytes) come from the password and salt (PbeKeyGenerator: MD5, one pass); the IV is cut or
 * filled up with zeros to 8 bytes. Data goes to the transform in whole blocks, the last two or
 * more held back until the operation finishes.
 * keyString and saltString are the key and salt in hex. flag: processString and start decrypt
 * (else encrypt). enabled: processString's cipher text is hex (else BASE64). optionFlag: start
 * closes the output stream when done. A changed setting, outside initializing, ends the running
 * operation and drops its results.
 */
class CipherEngine {
    private static final HexFormat HEX = HexFormat.of();
    // BlockCipherWrapper's modes as BlockCipherBase's.
    private static final int[] MODES = {1, 2, 4, 3, 5, 6};

    boolean initializing = false;

    private final CipherCallback messages;
    private final CipherCallback progress;
    private int algorithm, mode, padding;
    private byte[] key = new byte[0], iv = new byte[0], salt = new byte[0];
    private byte[] ivBytes = new byte[0], rawBytes = new byte[0], input = new byte[0];
    private String password = "";
    private boolean closeOutput, decrypting, hexText;
    private OutputStream output;
    private TeaCipher transform;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    CipherEngine(CipherCallback messages, CipherCallback progress) {
        this.messages = messages;
        this.progress = progress;
    }

    private static int checked(int value, int count) throws BaseException {
        if (value < 0 || value >= count)
            throw new BaseException("The Enum value '" + value + "' is invalid.");
        return value;
    }

    private static byte[] orEmpty(byte[] value) {
        return value == null ? new byte[0] : value;
    }

    private void changed() throws BaseException {
        if (!initializing) reset();
    }

    void setOptionFlag(boolean value) { closeOutput = value; }

    int getAlgorithm() { return algorithm; }

    void setAlgorithm(int value) throws BaseException { algorithm = checked(value, 3); changed(); }

    int getMode() { return mode; }

    void setMode(int value) throws BaseException { mode = checked(value, 6); changed(); }

    int getPadding() { return padding; }

    void setPadding(int value) throws BaseException { padding = checked(value, 5); changed(); }

    String getKeyString() { return HEX.formatHex(key); }

    void setKeyString(String value) throws BaseException { setKey(HEX.parseHex(value)); }

    byte[] getKey() { return key; }

    void setKey(byte[] value) throws BaseException { key = orEmpty(value); changed(); }

    byte[] getIv() { return iv; }

    void setIv(byte[] value) throws BaseException { iv = orEmpty(value); changed(); }

    byte[] getIvBytes() { return ivBytes; }

    void setSalt(byte[] value) throws BaseException { salt = orEmpty(value); changed(); }

    String getSaltString() { return HEX.formatHex(salt); }

    void setSaltString(String value) throws BaseException { setSalt(HEX.parseHex(value)); }

    String getPassword() { return password; }

    void setPassword(String value) throws BaseException { password = value; changed(); }

    boolean isFlagSet() { return decrypting; }

    void setFlag(boolean value) throws BaseException { decrypting = value; }

    boolean isEnabled() { return hexText; }

    void setEnabled(boolean value) throws BaseException { hexText = value; }

    byte[] getRawBytes() { return rawBytes; }

    void processInputStream(InputStream stream) throws BaseException {
        try {
            input = stream.readAllBytes();
        } catch (IOException ex) {
            throw new BaseException(ex, 0, ex.getMessage());
        }
    }

    void processOutputStream(OutputStream stream) throws BaseException { output = stream; }

    byte[] encryptBytes(byte[] data, boolean finish) throws BaseException { return run(data, true, finish); }

    byte[] decryptBytes(byte[] data, boolean finish) throws BaseException { return run(data, false, finish); }

    /**
     * Ends the running operation; its last output is kept in rawBytes.
     */
    void finish() throws BaseException {
        if (transform != null) rawBytes = run(new byte[0], transform.encrypting, true);
    }

    String processString(String text) throws BaseException {
        if (decrypting)
            return new String(run(hexText ? HEX.parseHex(text) : Base64.getDecoder().decode(text), false, true),
                    StandardCharsets.UTF_8);
        byte[] out = run(text.getBytes(StandardCharsets.UTF_8), true, true);
        return hexText ? HEX.formatHex(out) : Base64.getEncoder().encodeToString(out);
    }

    /**
     * Runs the input stream's bytes, in chunks, to the output stream, or to rawBytes when there is
     * none, and reports the progress after each chunk.
     */
    void start() throws BaseException {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        OutputStream target = output != null ? output : kept;
        int at = 0;
        try {
            do {
                int count = Math.min(4096, input.length - at);
                target.write(run(Arrays.copyOfRange(input, at, at + count), !decrypting, at + count == input.length));
                at += count;
                progress.notifyProgress(at, input.length == 0 ? 100 : (int) (100L * at / input.length));
            } while (at < input.length);
            if (output != null && closeOutput) output.close();
        } catch (IOException ex) {
            throw new BaseException(ex, 0, ex.getMessage());
        }
        rawBytes = kept.toByteArray();
    }

    void reset() throws BaseException {
        transform = null;
        pending.reset();
        ivBytes = new byte[0];
        rawBytes = new byte[0];
    }

    void dispose() throws BaseException {
        reset();
        key = iv = salt = new byte[0];
        password = "";
    }

    private byte[] run(byte[] data, boolean encrypt, boolean finish) throws BaseException {
        if (transform == null) transform = createTransform(encrypt);
        try {
            pending.writeBytes(data);
            byte[] all = pending.toByteArray();
            pending.reset();
            if (finish) {
                TeaCipher last = transform;
                transform = null;
                return last.processFinal(all, 0, all.length);
            }
            int count = Math.max(0, all.length / 8 * 8 - 16);
            byte[] out = new byte[count];
            transform.processBlocks(all, 0, count, out, 0);
            pending.write(all, count, all.length - count);
            return out;
        } catch (Exception ex) {
            throw new BaseException(ex, 0, ex.getMessage());
        }
    }

    private TeaCipher createTransform(boolean encrypt) throws BaseException {
        byte[] k = key, v = iv;
        if (k.length == 0) {
            if (password == null || password.isEmpty())
                throw new BaseException("No key: set a key or a password.");
            k = new byte[16];
            byte[] derivedIv = new byte[8];
            PbeKeyGenerator generator = new PbeKeyGenerator();
            generator.setPassword(password);
            generator.setSalt(salt);
            try {
                generator.deriveKey(k, derivedIv);
            } catch (CryptoException ex) {
                throw new BaseException(ex, 0, ex.getMessage());
            }
            if (v.length == 0) v = derivedIv;
            messages.notifyListener(2, "The key and IV come from the password.");
        }
        ivBytes = Arrays.copyOf(v, 8);
        return new TeaCipher(algorithm, encrypt, k, ivBytes, MODES[mode], padding);
    }
}
