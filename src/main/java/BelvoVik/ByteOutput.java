package BelvoVik;

import java.io.IOException;

/**
 * A byte output with an optional header and named features.
 */
public interface ByteOutput {
    void writeBytes(byte[] bytes, int offset, int len) throws IOException;

    void writeByte(int oneByte) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    void setHeader(String header);

    boolean supports(String feature);

    void reset();

    boolean isSupported();
}
