/*
 * Packet body of one key-class value, one algorithm value and the key material. readBody fills the
 * fields from the inherited input and writeBody emits them in the same order. toString appends
 * them to the inherited out buffer as an indented description.
 */
package BelvoVik;

/**
 * Packet holding a key class, an algorithm and key material. Getters and setters call
 * ensureParsed before using fields. Setters mark the packet modified only when something changes.
 */
class PgpPublicKeyPacket extends BasePacket {
    private int keyClass;
    private int algorithm;
    private ByteArray keyMaterial;

    public PgpPublicKeyPacket() {
        this.keyMaterial = new ByteArray();
        this.initHeader(12, false);

        this.keyClass = 0;
        this.algorithm = 0;
    }

    public int getKeyClass() {
        this.ensureParsed();
        return this.keyClass;
    }

    public void setKeyClass(int keyClass) {
        this.ensureParsed();
        if (this.keyClass != keyClass) {
            this.keyClass = keyClass;
            this.markModified();
        }
    }

    public void setSensitive(boolean sensitive) {
        // Goes through setKeyClass, so setting the class already held leaves the packet
        // unmodified.
        this.setKeyClass(sensitive ? 0xC0 : 0x80);
    }

    public int getAlgorithm() {
        this.ensureParsed();
        return this.algorithm;
    }

    public byte[] getKeyBytes() {
        this.ensureParsed();
        return this.keyMaterial.getBytes();
    }

    public int getKeyLength() {
        this.ensureParsed();
        return this.keyMaterial.length();
    }

    public void setKeyBytes(byte[] data, int size) {
        this.ensureParsed();
        keyMaterial.set(data, size);
        this.markModified();
    }

    @Override
    protected void writeBody(ByteArray target) throws BaseException {
        // keyClass and algorithm are written with size 1 each, followed by the material at its
        // stored length with nothing marking where it ends.
        writeInt(target, this.keyClass, 1);
        writeInt(target, this.algorithm, 1);

        target.append(this.keyMaterial.getBytes(), this.keyMaterial.length());
    }

    @Override
    protected void readBody() throws BaseException {
        // Reads in writeBody's order; the material is cleared first so it holds only the 20 bytes
        // read here.
        this.keyClass = this.readInt(1);
        this.algorithm = this.readInt(1);

        this.keyMaterial.clear();
        this.readBytes(this.keyMaterial, 20);
    }

    @Override
    public String toString() {
        // The return value of super.toString() is discarded; the text is built in the inherited
        // out and returned by out.result().
        super.toString();

        out.append("\r\n\t\t\tClass: ");
        out.append(this.getKeyClass());
        out.append("\r\n\t\t\tPublic-key Algorithm: ");
        out.append(PacketFormat.algorithmName(this.getAlgorithm()));
        out.append("\r\n\t\t\tFingerprint: ");
        PacketFormat.appendHex(this.getKeyBytes(), this.getKeyLength(), out);

        return out.result();
    }
}
