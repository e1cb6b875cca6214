/*
 * A ByteArrayOutputStream under shorter names. getBytes builds a new copy on each call. set
 * replaces the contents with the first count bytes of data.
 */
package BelvoVik;

import java.io.ByteArrayOutputStream;

// A growing byte buffer.
class ByteArray extends ByteArrayOutputStream {

    byte[] getBytes() {
        return toByteArray();
    }

    int length() {
        return size();
    }

    void clear() {
        reset();
    }

    void append(byte[] data, int count) {
        write(data, 0, count);
    }

    void set(byte[] data, int count) {
        reset();
        append(data, count);
    }
}
