/*
 * Writes a multipart/form-data body into the output file from the parts list. runAction(5) calls
 * reset, which empties the parts and the output file and draws a new boundary. runAction(3)
 * encodes: an optional top Content-Type header, then for each part a boundary line, its headers, a
 * blank line and its body, and last the closing boundary. Every header line goes through header(),
 * which may fold it.
 */
package BelvoVik;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.Vector;

/**
 * Writes its parts (FormVar and FileVar) as a multipart/form-data body into the output file.
 * Action 5 starts a new message, action 3 encodes it. Strings are byte strings (see
 * TextConverter). Header lines longer than the limit are folded unless DontFoldHeaders is set
 * or the limit is negative.
 */
public class MultipartEncoder
{
  private final Vector<Object> parts = new Vector<>();
  private String outputFile = "";
  private String boundary = "";
  private boolean headersEnabled = true;
  private boolean dontFoldHeaders = false;
  /**
   * A negative limit turns folding off, as header() shows.
   */
  private int limit = 76;

  public MultipartEncoder(Object listener, Object owner)
  {
    // The first boundary comes from reset, so a new encoder can encode at once.
    reset();
  }

  public void reset()
  {
    parts.clear();
    outputFile = "";
    // "boundary_" and the 32 hex digits of a random UUID; reset leaves headersEnabled,
    // dontFoldHeaders and limit as they were.
    boundary = "boundary_" + UUID.randomUUID().toString().replace("-", "");
  }

  public void setHeadersEnabled(boolean headersEnabled) { this.headersEnabled = headersEnabled; }

  public void setLimit(int limit) { this.limit = limit; }

  public void setOutputFile(String outputFile) { this.outputFile = outputFile; }

  /**
   * The vector itself, not a copy, so parts added through it are encoded.
   */
  public Vector getParts() { return parts; }

  public String getBoundary() { return boundary; }

  public String config(ConfigSetting setting) throws ComponentException
  {
    if (!setting.is("DontFoldHeaders")) {
      throw new ComponentException(201, "Unknown configuration setting.");
    }
    if (setting.isQuery()) {
      return String.valueOf(dontFoldHeaders);
    }
    // Any value but "true", in any case, turns folding back on.
    dontFoldHeaders = Boolean.parseBoolean(setting.getValue().trim());
    return "";
  }

  public void runAction(int action) throws ComponentException
  {
    if (action == 5) {
      reset();
    } else if (action == 3) {
      encode();
    }
  }

  private void encode() throws ComponentException
  {
    // The characters of the byte string are read back as ISO-8859-1 bytes and decoded as UTF-8, so
    // "Ã©" names a file "é".
    String path = new String(outputFile.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
      if (headersEnabled) {
        write(out, header("Content-Type: multipart/form-data; boundary=\"" + boundary + "\"") + "\r\n");
      }
      for (Object o : parts) {
        // Every element must be a FormVar, or the cast throws.
        FormVar p = (FormVar) o;
        String h = "--" + boundary + "\r\n" + header("Content-Disposition: form-data; name=\"" + p.getName() + "\""
            + (p.fileName() == null ? "" : "; filename=\"" + p.fileName() + "\""));
        if (p.headerContentType.length() > 0) {
          h += header("Content-Type: " + p.headerContentType);
        }
        if (p.headerTransferEncoding.length() > 0) {
          h += header("Content-Transfer-Encoding: " + p.headerTransferEncoding);
        }
        write(out, h + "\r\n");
        // Mode 2 sends MIME base64, with lines of 76 characters ended by CRLF; any other mode
        // sends the raw bytes.
        out.write(p.encodingMode == 2 ? Base64.getMimeEncoder().encode(p.body()) : p.body());
        write(out, "\r\n");
      }
      write(out, "--" + boundary + "--\r\n");
    } catch (IOException e) {
      throw new ComponentException(305, "Could not encode the form: " + e);
    }
  }

  private String header(String line)
  {
    boolean fold = !dontFoldHeaders && limit >= 0 && line.length() > limit;
    // Only "; " is a fold point, so a long line without it stays whole; a line of 90 characters
    // with "; filename=" becomes two, the second starting with a tab.
    return (fold ? line.replace("; ", ";\r\n\t") : line) + "\r\n";
  }

  private static void write(OutputStream out, String s) throws IOException
  {
    // Each character up to 255 is written as one byte, so byte strings pass unchanged.
    out.write(s.getBytes(StandardCharsets.ISO_8859_1));
  }
}
