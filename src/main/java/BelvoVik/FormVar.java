package BelvoVik;

import java.nio.charset.StandardCharsets;

/**
 * A form variable and the MIME part it becomes. The header fields are what MultipartEncoder
 * writes; encoding mode 2 sends the body in Base64, any other mode as it is.
 */
public class FormVar
{
  private String name;
  private String value;
  private String contentType = "";
  String headerContentType = "";
  String headerTransferEncoding = "";
  int encodingMode = 0;

  public FormVar()
  {
    this("", "");
  }

  public FormVar(String name, String value)
  {
    this.name = (name != null ? name : "");
    this.value = (value != null ? value : "");
  }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getContentType() { return contentType; }

  public void setContentType(String contentType)
  {
    this.contentType = (contentType != null ? contentType : "");
    headerContentType = this.contentType;
  }

  public boolean omitsContentType()
  {
    return contentType.length() == 0;
  }

  public void setHeaderContentType(String s) { headerContentType = s; }

  public void setHeaderTransferEncoding(String s) { headerTransferEncoding = s; }

  public void setEncodingMode(int mode) { encodingMode = mode; }

  /** The file name for the Content-Disposition header; null when the part is no file. */
  String fileName()
  {
    return null;
  }

  byte[] body() throws java.io.IOException
  {
    return value.getBytes(StandardCharsets.UTF_8);
  }
}
