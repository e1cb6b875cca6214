package BelvoVik;

/**
 * Base interface for message digest functions.
 */
interface Digest {
	/**
	 * Update the message digest with an array of bytes, starting at inOff and
	 * continuing for length bytes.
	 *
	 * @param input the input array to use for the update.
	 * @param inOff the start of the data in input.
	 * @param length the size of the data in input.
	 */
    void update(byte[] input, int inOff, int length);

    /**
     * @return the byte count
     */
    long getByteCount();

	/**
	 * @return the digest value.
	 */
    byte[] digest();
}
