/*
 * Runs BlockCipherWrapper through its settings. Every combination of the three algorithms, six
 * modes and five paddings must decrypt what it encrypted in two pieces, each algorithm must match
 * a known answer, and a password with salt must give the key and IV that openssl derives. Other
 * tests check the exact messages of refused settings and data, and that processString and the
 * stream calls report through the CipherListener. Most tests start from wrapper(), which sets a
 * 16-byte key given as hex and an 8-byte IV.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class BlockCipherWrapperTest {
    private static final HexFormat HEX = HexFormat.of();
    private static final byte[] MESSAGE = "More than one block, and no whole number of them.".getBytes();

    private static BlockCipherWrapper wrapper(int algorithm, int mode, int padding) {
        BlockCipherWrapper wrapper = new BlockCipherWrapper();
        wrapper.setAlgorithm(algorithm);
        wrapper.setMode(mode);
        wrapper.setPadding(padding);
        wrapper.setKeyString("0123456712345678234567893456789a");
        wrapper.setIv(HEX.parseHex("0011223344556677"));
        return wrapper;
    }

    @Test
    void everyAlgorithmModeAndPaddingGivesTheMessageBack() {
        for (int algorithm = 0; algorithm < 3; algorithm++)
            for (int mode = 0; mode < 6; mode++)
                for (int padding = 0; padding < 5; padding++) {
                    // No padding in the modes up to MODE_ECB is treated as needing whole blocks,
                    // so the 49-byte message is cut to 40, five 8-byte blocks.
                    boolean whole = padding == BlockCipherWrapper.PADDING_NONE && mode <= BlockCipherWrapper.MODE_ECB;
                    byte[] message = whole ? Arrays.copyOf(MESSAGE, 40) : MESSAGE;
                    BlockCipherWrapper wrapper = wrapper(algorithm, mode, padding);
                    String what = wrapper.getAlgorithmName() + " " + wrapper.getModeName() + " " + wrapper.getPaddingName();
                    // The first 30 bytes go in with final false and the rest with final true; the
                    // joined outputs must decrypt as one message.
                    byte[] head = wrapper.encryptBytes(Arrays.copyOf(message, 30), false);
                    byte[] tail = wrapper.encryptBytes(Arrays.copyOfRange(message, 30, message.length), true);
                    byte[] encrypted = Arrays.copyOf(head, head.length + tail.length);
                    System.arraycopy(tail, 0, encrypted, head.length, tail.length);
                    // In every combination the non-final call gives back exactly 8 bytes.
                    assertEquals(8, head.length, what);
                    // The ciphertext must differ from the plaintext over the message's length.
                    assertFalse(Arrays.equals(message, Arrays.copyOf(encrypted, message.length)), what);
                    assertArrayEquals(message, wrapper.decryptBytes(encrypted, true), what);
                }
    }

    @Test
    void eachAlgorithmGivesItsKnownAnswer() {
        // XXTEA: the two words 0, 0 under the zero key; XTEA and TEA: 0102030405060708 under the
        // key of wrapper().
        String[] answers = {"053704ab575d8c80", "8c67155b2ef91ead", "773dc179878a81c0"};
        for (int algorithm = 0; algorithm < 3; algorithm++) {
            BlockCipherWrapper wrapper = wrapper(algorithm, BlockCipherWrapper.MODE_ECB, BlockCipherWrapper.PADDING_NONE);
            byte[] block = HEX.parseHex("0102030405060708");
            // XXTEA's known answer uses the zero key and a zero block instead of wrapper()'s
            // values.
            if (algorithm == BlockCipherWrapper.ALGORITHM_XXTEA) {
                wrapper.setKey(new byte[16]);
                block = new byte[8];
            }
            byte[] encrypted = wrapper.encryptBytes(block, true);
            assertEquals(answers[algorithm], HEX.formatHex(encrypted), wrapper.getAlgorithmName());
            assertArrayEquals(block, wrapper.decryptBytes(encrypted, true));
        }
    }

    @Test
    void aPasswordAndSaltGiveTheKeyAndIv() {
        BlockCipherWrapper byPassword = new BlockCipherWrapper();
        byPassword.setPassword("secret");
        byPassword.setSaltString("0102030405060708");
        // Only password and salt are set here, so the defaults apply, with the key and IV derived
        // from them.
        byte[] encrypted = byPassword.encryptBytes(MESSAGE, true);
        // Key and IV as `openssl enc -des-ede3-cbc -md md5 -P -S 0102030405060708 -pass pass:secret`
        // printed them: the first 16 and the next 8 bytes.
        assertEquals("7f1377fe0e352067", HEX.formatHex(byPassword.getIvBytes()));
        // A second wrapper given that key and IV directly must decrypt the first one's ciphertext,
        // so the derived key matches openssl's.
        BlockCipherWrapper byKey = new BlockCipherWrapper();
        byKey.setKeyString("c9e5a1bd216dbe1317e230cef48f38ee");
        byKey.setIv(HEX.parseHex("7f1377fe0e352067"));
        assertArrayEquals(MESSAGE, byKey.decryptBytes(encrypted, true));
    }

    @Test
    void mistakesAreRefusedWithTheirError() {
        BlockCipherWrapper wrapper = wrapper(0, BlockCipherWrapper.MODE_CBC, BlockCipherWrapper.PADDING_NONE);
        // Mode 6 and padding 5 lie just past the ranges the first test loops over, and are
        // refused.
        assertEquals("The Enum value '6' is invalid.",
                assertThrows(RuntimeWrapperException.class, () -> wrapper.setMode(6)).getMessage());
        assertEquals("The Enum value '5' is invalid.",
                assertThrows(RuntimeWrapperException.class, () -> wrapper.setPadding(5)).getMessage());
        assertEquals("The Enum string value 'CTR' is invalid.",
                assertThrows(RuntimeWrapperException.class, () -> wrapper.setModeName("CTR")).getMessage());
        // A refused name leaves the mode as it was.
        assertEquals("CBC", wrapper.getModeName());
        // CBC without padding refuses the 49-byte message, which is no whole number of 8-byte
        // blocks.
        assertEquals("The data is not a whole number of blocks.",
                assertThrows(RuntimeWrapperException.class, () -> wrapper.encryptBytes(MESSAGE, true)).getMessage());
        byte[] encrypted = wrapper.encryptBytes(new byte[16], true);
        // The 16 zero bytes encrypted without padding carry no valid PKCS #7 padding, so switching
        // the padding before decrypting fails; the lower-case name is accepted.
        wrapper.setPaddingName("pkcs7");
        assertEquals("The padding is invalid.",
                assertThrows(RuntimeWrapperException.class, () -> wrapper.decryptBytes(encrypted, true)).getMessage());
        wrapper.setKey(null);
        assertEquals("No key: set a key or a password.",
                assertThrows(RuntimeWrapperException.class, () -> wrapper.decryptBytes(encrypted, true)).getMessage());
    }

    @Test
    void stringsAndStreamsGoThroughWithTheirEvents() {
        List<String> events = new ArrayList<>();
        BlockCipherWrapper wrapper = new BlockCipherWrapper(new CipherListener() {
            public void onMessage(int level, String message) { events.add(level + " " + message); }
            public void onProgress(long position, int percentage) { events.add(position + " " + percentage + "%"); }
        });
        wrapper.setPassword("secret");
        wrapper.setEnabled(true);
        // With a password set, processString gives the ciphertext as hex; after setFlag(true) the
        // same call turns that hex back into the text.
        String hex = wrapper.processString("Grüße, more than eight bytes");
        wrapper.setFlag(true);
        assertEquals("Grüße, more than eight bytes", wrapper.processString(hex));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text reaches out once start has run.
        wrapper.processInputStream(new ByteArrayInputStream(HEX.parseHex(hex)));
        wrapper.processOutputStream(out);
        wrapper.start();
        assertEquals("Grüße, more than eight bytes", out.toString(java.nio.charset.StandardCharsets.UTF_8));
        // The first event, at level 2, says the key came from the password; the last is position
        // 32 at 100%, the length of the ciphertext read: the 30 UTF-8 bytes of the text padded to
        // 32.
        assertEquals("2 The key and IV come from the password.", events.get(0));
        assertEquals("32 100%", events.get(events.size() - 1));
    }
}
