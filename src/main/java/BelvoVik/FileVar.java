/*
 * A form variable whose part body is the bytes of a named file and whose file name is that file's
 * base name.
 */
package BelvoVik;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file sent as a form part: the variable name and the path of the file to read.
 */
public class FileVar extends FormVar
{
  private final String file;
  private String transferEncoding = "";

  public FileVar()
  {
    this("", "", null, null);
  }

  public FileVar(String name, String file, String contentType, String transferEncoding)
  {
    super(name, null);
    this.file = (file != null ? file : "");
    setContentType(contentType);
    setTransferEncoding(transferEncoding);
  }

  public String getTransferEncoding() { return transferEncoding; }

  public void setTransferEncoding(String transferEncoding)
  {
    this.transferEncoding = (transferEncoding != null ? transferEncoding : "");
    // "base64" in any letter case gives mode 2, which FormVar sends in Base64. Any other value,
    // including empty, gives 4, sent as it is.
    encodingMode = (this.transferEncoding.equalsIgnoreCase("base64") ? 2 : 4);
  }

  @Override
  String fileName()
  {
    // Takes only the last path element: /tmp/a.txt gives a.txt before conversion.
    return TextConverter.convert(new File(file).getName());
  }

  @Override
  byte[] body() throws IOException
  {
    // The file is read at each call, so its contents at send time are used.
    return Files.readAllBytes(new File(file).toPath());
  }
}
