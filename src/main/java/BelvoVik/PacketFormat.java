package BelvoVik;

import java.util.HexFormat;

// The text of a packet dump, and how its values are shown.
class PacketFormat {
    private final StringBuilder text = new StringBuilder();

    PacketFormat append(Object item) {
        text.append(item);
        return this;
    }

    String result() {
        return text.toString();
    }

    // OpenPGP public-key algorithm ids (RFC 4880 9.1, RFC 6637, RFC 9580).
    static String algorithmName(int id) {
        return switch (id) {
            case 1 -> "RSA (Encrypt or Sign)";
            case 2 -> "RSA Encrypt-Only";
            case 3 -> "RSA Sign-Only";
            case 16 -> "Elgamal (Encrypt-Only)";
            case 17 -> "DSA";
            case 18 -> "ECDH";
            case 19 -> "ECDSA";
            case 22 -> "EdDSA";
            default -> "Unknown (" + id + ")";
        };
    }

    static void appendHex(byte[] bytes, int count, PacketFormat out) {
        out.append(HexFormat.of().withUpperCase().formatHex(bytes, 0, count));
    }
}
