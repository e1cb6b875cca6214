/*
 * Holds a set of public values plus an eight-byte ASCII digit buffer. The constructor seeds the
 * start of the buffer from a fixed three-byte array, and normalizeDigits adjusts positions 4 to 6
 * in place.
 */
package BelvoVik;

class DigitStamp {
    public String textValue = null;
    public long firstValue = 0;
    public long secondValue = 0;
    public long thirdValue = 0;
    public long fourthValue = 0;
    public byte[] digits;
    public String prefix = "";
    public String suffix = "";
    public boolean flagOne = false;
    public boolean flagTwo = false;

    public DigitStamp() {
        this.digits = new byte[8];
        final byte[] array = new byte[3];
        array[0] = 54;
        array[1] = 52;
        array[2] = 52;
        this.copyDigits(array);
    }
    
    void copyDigits(final byte[] array) {
        ByteArrayUtil.copyInto(array, this.digits);
    }
    
    // sets the lowest bit of each non-zero ASCII digit at positions 4 to 6
    void normalizeDigits() {
        // Example: '2' (50) gives 2 | 1 = 3, stored as '3'; '0' fails the test and is left alone,
        // and an odd digit such as '5' comes out unchanged.
        if (this.digits[4] - 48 > 0) {
            this.digits[4] = (byte)(48 + (this.digits[4] - 48 | 0x1));
        }
        if (this.digits[5] - 48 > 0) {
            this.digits[5] = (byte)(48 + (this.digits[5] - 48 | 0x1));
        }
        if (this.digits[6] - 48 > 0) {
            this.digits[6] = (byte)(48 + (this.digits[6] - 48 | 0x1));
        }
    }
}
