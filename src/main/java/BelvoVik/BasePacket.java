/*
 * Holds a subpacket's header fields and its body bytes. load splits the incoming bytes into a
 * type, a critical flag and a body, and defers readBody until ensureParsed runs. Subclasses decode
 * the body with readInt and readBytes, which advance readPosition and stop at the body's end.
 * getEncoded rebuilds the body through writeBody only after initHeader or markModified; otherwise
 * it sends back the loaded bytes unchanged. In both directions the length field counts the type
 * octet plus the body.
 */
package BelvoVik;

import java.util.Arrays;

/**
 * An OpenPGP signature subpacket: length, type octet (top bit: critical), body. A loaded body is
 * parsed on first use (ensureParsed); a modified packet writes its body again from its fields.
 */
abstract class BasePacket {
    protected int type;
    protected boolean critical;
    protected PacketFormat out;

    private final ByteArray body = new ByteArray();
    /**
     * Starts true, so a packet that was built rather than loaded never calls readBody.
     */
    private boolean parsed = true;
    private boolean modified;
    private int readPosition;

    protected abstract void writeBody(ByteArray target) throws BaseException;

    protected abstract void readBody() throws BaseException;

    protected void initHeader(int type, boolean critical) {
        this.type = type;
        this.critical = critical;
        this.modified = true;
    }

    protected void markModified() {
        this.modified = true;
    }

    protected void ensureParsed() {
        if (this.parsed) {
            return;
        }
        // The flag is set before readBody, so a readBody that reaches ensureParsed again returns
        // at once, and a failed read is not tried a second time.
        this.parsed = true;
        this.readPosition = 0;
        try {
            this.readBody();
        } catch (BaseException ex) {
            // Rethrown unchecked, so ensureParsed needs no throws clause.
            throw new EncodingException(ex.getCode(), ex.getMessage());
        }
    }

    // Takes the subpacket that starts data; its fields are read on first use.
    public void load(byte[] data) {
        int length = data[0] & 0xFF;
        int position = 1;
        // OpenPGP subpacket lengths: 255 is followed by a four-octet big-endian length. A first
        // octet from 192 to 254 starts a two-octet length. For example, C0 05 gives
        // ((192-192)<<8)+5+192 = 197.
        if (length == 255) {
            length = (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
            position = 5;
        } else if (length >= 192) {
            length = ((length - 192) << 8) + (data[1] & 0xFF) + 192;
            position = 2;
        }
        this.type = data[position] & 0x7F;
        this.critical = (data[position] & 0x80) != 0;
        this.body.reset();
        // The length includes the type octet, so the body is length - 1 bytes that start after it.
        this.body.write(data, position + 1, length - 1);
        this.parsed = false;
        this.modified = false;
    }

    public byte[] getEncoded() throws BaseException {
        if (this.modified) {
            this.body.clear();
            this.writeBody(this.body);
            this.modified = false;
        }
        ByteArray packet = new ByteArray();
        int length = this.body.length() + 1;
        // This mirrors load. For example, length 200 gives 200-192 = 8, which is written as 192,
        // 8. The largest two-octet length, 8383, is written as 223, 255.
        // ByteArrayOutputStream.write keeps only the low 8 bits, which gives the second octet.
        if (length < 192) {
            packet.write(length);
        } else if (length < 8384) {
            packet.write(((length - 192) >> 8) + 192);
            packet.write(length - 192);
        } else {
            packet.write(255);
            writeInt(packet, length, 4);
        }
        // The top bit of the type octet carries the critical flag.
        packet.write(this.critical ? this.type | 0x80 : this.type);
        packet.append(this.body.getBytes(), this.body.length());
        return packet.getBytes();
    }

    // Big-endian, size bytes.
    protected void writeInt(ByteArray target, int value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            target.write(value >>> (8 * i));
        }
    }

    protected int readInt(int size) throws BaseException {
        int value = 0;
        for (byte b : this.take(size)) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    protected void readBytes(ByteArray target, int count) throws BaseException {
        target.append(this.take(count), count);
    }

    private byte[] take(int count) throws BaseException {
        // Code 446 is raised when a read would run past the end of the body.
        if (this.readPosition + count > this.body.length()) {
            throw new BaseException(446, "Error decoding.");
        }
        this.readPosition += count;
        return Arrays.copyOfRange(this.body.getBytes(), this.readPosition - count, this.readPosition);
    }

    // Starts the dump in out with the subpacket's type; subclasses add their fields.
    @Override
    public String toString() {
        // out is replaced by a new PacketFormat on every call.
        this.out = new PacketFormat();
        this.out.append("\r\n\t\tSubpacket: ").append(this.type).append(this.critical ? " (critical)" : "");
        return this.out.result();
    }
}
