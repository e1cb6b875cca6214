package BelvoVik;

/**
 * CRC-32 (polynomial 0xEDB88320, as in ZIP) advanced by one byte from any state. The JDK's CRC32
 * cannot start from a given state, which the ZIP key stream needs.
 */
class ChecksumUtil {
    static int update(int crc, byte value) {
        crc ^= value & 0xFF;
        for (int bit = 0; bit < 8; bit++)
            crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        return crc;
    }
}
