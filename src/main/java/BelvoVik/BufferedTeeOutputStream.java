/*
 * Copies written bytes to an output stream and a digest sink at the same time, collecting
 * single-byte writes in a 1000-byte buffer. A block write first drains that buffer to both
 * targets, so bytes reach them in the order written. flush and close drain the buffer through an
 * empty block write. Either target may be null and is then skipped.
 */
package BelvoVik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedTeeOutputStream implements ByteOutput
{
Vector        pendingChunks = new Vector();
Vector        pendingMarks  = new Vector();
long          byteCount     = 0;
private OutputStream out;
private ByteSink      digest;
byte[]            buffer        = new byte[1000];
int           bufferLength  = 0;

private boolean closeUnderlying = false;

public void setCloseUnderlying(boolean value)
{
    this.closeUnderlying = value;
}

public BufferedTeeOutputStream(OutputStream out, ByteSink digest)
{
    this.out    = out;
    this.digest = digest;
}

public void writeBytes(byte[] bytes, int offset, int len) throws IOException
{
    if (bufferLength != 0)
    {
        if (out != null)  out.write(buffer, 0, bufferLength);
        if (digest != null) digest.write(buffer, 0, bufferLength);
        
        bufferLength = 0;
    }

    // A zero length, as passed by flush and close, only drains the buffer.
    if (len != 0)
    {
        if (out != null) out.write(bytes, offset, len);
        if (digest != null) digest.write(bytes, offset, len);
    }
}

public void writeByte(int oneByte) throws IOException
{
    // When the buffer is full, all 1000 bytes go out first, so the 1001st byte starts a fresh
    // buffer.
    if (bufferLength == buffer.length)
    {
        if (out != null) out.write(buffer, 0, buffer.length);
        if (digest != null) digest.write(buffer, 0, buffer.length);
        bufferLength = 0;
    }        

    buffer[bufferLength++] = (byte) oneByte;
}

public void flush() throws IOException
{
    // This will flush the local buffer to the underlying streams
    writeBytes(null, 0, 0);

    if (out != null) out.flush();
}

public void close() throws IOException
{
    // This will flush the local buffer to the underlying streams
    writeBytes(null, 0, 0);

    // The stream is closed only after setCloseUnderlying(true); the digest is never flushed or
    // closed here.
    if (out != null && closeUnderlying) out.close();
}

public void setHeader(String header)
{
}

public boolean supports(String feature)
{
    return false;
}

public void reset()
{
}

public boolean isSupported()
{
    return true;
}

}
