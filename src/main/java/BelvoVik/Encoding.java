package BelvoVik;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes as UTF-8.
 */
class Encoding {
    static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
