package BelvoVik;

/**
 * Loads one 8-byte DES key from key[offset..offset+8) into a subkey array. The JDK's DES derives
 * the round keys itself (see DesEngine), so the array carries the key bytes, one to an entry.
 */
class KeySchedule {
    static void loadKey(byte[] key, int offset, int[] subKey) {
        for (int i = 0; i < 8; i++)
            subKey[i] = key[offset + i];
    }
}
