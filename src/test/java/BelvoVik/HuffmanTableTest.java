/*
 * Builds canonical Huffman codes from symbol frequencies under a maximum code length, writes
 * symbols through a BitWriter and decodes them with the bit reader defined here. The check walks
 * codes in canonical order: each code is the previous one plus one, shifted left when the length
 * grows. The last code must be all ones, so the code space is full.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class HuffmanTableTest {

    /**
     * Fibonacci-like counts give a very skewed tree in which the rarest symbol needs 13 bits
     * without a tighter limit; symbol 2 has frequency 0 and must get no code.
     */
    static final short[] FREQUENCIES = {1, 1, 0, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377};
    static final int[] MESSAGE = {14, 0, 7, 3, 14, 1, 12, 4, 0};

    static HuffmanTable build(short[] frequencies, int limit) {
        HuffmanTable table = new HuffmanTable(frequencies.length, limit);
        // The frequency array is filled in place before computeCodes derives lengths and codes
        // from it.
        System.arraycopy(frequencies, 0, table.frequencies, 0, frequencies.length);
        table.computeCodes();
        return table;
    }

    static byte[] write(HuffmanTable table, int[] symbols) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitWriter writer = new BitWriter(out);
        table.setBitWriter(writer);
        for (int s : symbols) table.writeSymbol(s);
        // Flushing pushes out the last partial byte.
        writer.flush();
        return out.toByteArray();
    }

    // Codes are written first bit lowest; the code for each length is the next in canonical order.
    static int[] read(HuffmanTable table, byte[] bytes, int count) {
        int[] symbols = new int[count];
        int bit = 0;
        for (int n = 0; n < count; n++) {
            int code = 0, length = 0, found = -1;
            while (found < 0) {
                // Bits come lowest first and are placed at increasing positions, which rebuilds
                // the bit-reversed form held in codes, so the two compare directly; length must
                // match too, because a shorter code can have the same value.
                code |= ((bytes[bit >> 3] >> (bit & 7)) & 1) << length++;
                bit++;
                for (int s = 0; s < table.lengths.length; s++)
                    if (table.lengths[s] == length && (table.codes[s] & 0xFFFF) == code) found = s;
            }
            symbols[n] = found;
        }
        return symbols;
    }

    @Test
    void lengthsKeepTheLimitAndCodesAreCanonicalAndDecode() {
        for (int limit : new int[] {15, 6}) {
            HuffmanTable table = build(FREQUENCIES, limit);
            // With limit 6, the longest code is cut to exactly 6 bits.
            assertEquals(limit == 15 ? 13 : 6, table.lengths[0]);
            assertEquals(0, table.lengths[2]);
            int previous = -1, previousLength = 0;
            for (int length = 1; length <= limit; length++) {
                for (int s = 0; s < FREQUENCIES.length; s++) {
                    if (table.lengths[s] != length) continue;
                    assertTrue(FREQUENCIES[s] > 0);
                    // Each code is held bit-reversed in 16 bits. A stored 3-bit 0b110 reverses to
                    // 0x6000, and shifting right by 13 gives 0b011 in reading order.
                    int code = (HuffmanTable.reverseBits(table.codes[s]) & 0xFFFF) >> (16 - length);
                    // Canonical step: previous code 0b10 at length 2 followed by a 3-bit code
                    // gives (2+1)<<1 = 0b110.
                    assertEquals(previous < 0 ? 0 : (previous + 1) << (length - previousLength), code);
                    previous = code;
                    previousLength = length;
                }
            }
            assertEquals((1 << previousLength) - 1, previous, "codes fill the code space");
            assertArrayEquals(MESSAGE, read(table, write(table, MESSAGE), MESSAGE.length));
        }
    }

    @Test
    void singleUsedSymbolGetsOneBitCode() {
        HuffmanTable table = build(new short[] {0, 0, 9, 0}, 15);
        assertArrayEquals(new byte[] {0, 0, 1, 0}, table.lengths);
        assertEquals(3, table.getUsedLength());
        // Three 1-bit codes of value 0 fit in one byte, which stays zero.
        assertArrayEquals(new byte[] {0}, write(table, new int[] {2, 2, 2}));
    }
}
