/*
 * Builds and sends a multipart/form-data request from lists of form variables and file variables,
 * on top of a web client base class. A send gathers the variables into the MultipartEncoder's part
 * list and encodes them to a temporary file. It then sets that file as the post body, with the
 * boundary in the content type, and passes the send on to the base class. The temporary file and
 * the transport are cleaned up afterwards. A state field guarded by actionLock allows one action
 * at a time, while an interrupt bypasses that check. Connection and transfer events are forwarded
 * to the listener when it implements WebClientEvents.
 */
package BelvoVik;

import java.io.File;
import java.util.Vector;

public class MultipartFormRequest extends WebClientBase {

  // -------------------------------------------------------------------------

  public MultipartFormRequest(Object listener, Object owner) {
    super(listener, owner);
    // With a listener of any other type this field stays null, so the event handlers below forward
    // nothing.
    if (listener instanceof WebClientEvents)
      this.listener = (WebClientEvents) listener;
    encoder = new MultipartEncoder(null, owner);
    encoder.setHeadersEnabled(false);
    encoder.setLimit(-1);
  }

  // -------------------------------------------------------------------------

  @Override
  public void reset(boolean permanent) {
    // The null check lets reset run when no encoder has been assigned.
    if (encoder != null)
      encoder.reset();
    super.reset(permanent);
  }

  // -------------------------------------------------------------------------

  @Override
protected String config(ConfigSetting qualifier) throws ComponentException {
    // Handles three settings here and passes any other to the base class. A query returns the
    // current value; a set falls through and returns an empty string. An index outside the list
    // throws error 202 through getFormVar or getFileVar.
    if (qualifier.is("DontFoldHeaders"))
      return encoder.config(qualifier);
    else if (qualifier.is("FormVarContentType")) {
      int i = qualifier.getIndex();
      if (qualifier.isQuery()) {
        return getFormVar(i).getContentType();
      } else
        getFormVar(i).setContentType(qualifier.getValue());
    }

    else if (qualifier.is("FileVarContentTransferEncoding")) {
      int i = qualifier.getIndex();
      if (qualifier.isQuery()) {
        return getFileVar(i).getTransferEncoding();
      } else
        getFileVar(i).setTransferEncoding(qualifier.getValue());
    } else
      return super.config(qualifier);
    return "";
  }

  // -------------------------------------------------------------------------

  public void addFileVar(String name, String file) throws ComponentException {
    // The file is only recorded here; it is read when a send encodes the parts.
    fileVars.add(new FileVar(name, file, null, null));
  }

  // -------------------------------------------------------------------------

  public void addFormVar(String name, String value) throws ComponentException {
    formVars.add(new FormVar(name, value));
  }

  // -------------------------------------------------------------------------

  @Override
  public void interrupt() throws ComponentException {
    // X_DO is 0, and performAction treats 0 as an interrupt without the busy check, so this can
    // run while a send is in progress.
    doAction(X_DO);
  }

  // -------------------------------------------------------------------------

  public void sendUpdate() throws ComponentException {
    // Clears both variable lists instead of sending them.
    doAction(CLIENT_UPDATE);
  }

  // -------------------------------------------------------------------------

  public void sendMultipart() throws ComponentException {
    doAction(CLIENT_DO);
  }

  // -------------------------------------------------------------------------

  public void sendAction(String url) throws ComponentException {
    // The URL is set before the action so that the send goes to it.
    setUrl(url);
    doAction(CLIENT_DO);
  }

  // -------------------------------------------------------------------------

  public FormVar getFormVar(int i) throws ComponentException {
    ensureFormVar(i);
    return (FormVar) formVars.elementAt(i);
  }

  // -------------------------------------------------------------------------

  void ensureFormVar(int i) throws ComponentException {
    // Valid indexes run from 0 to size-1. A slot left null when setFormVarCount grows the list is
    // filled with an empty FormVar on first access.
    if (i < 0 || i >= formVars.size())
      throw new ComponentException(202, "Invalid FormVarIndex.");
    if (formVars.elementAt(i) == null)
      formVars.setElementAt(new FormVar(), i);
  }

  // -------------------------------------------------------------------------

  public Vector getFormVars() {
    // Returns the live list, so changes a caller makes alter what the next send encodes.
    return formVars;
  }

  // -------------------------------------------------------------------------

  public int getFormVarCount() {
    return formVars.size();
  }

  // -------------------------------------------------------------------------

  private void setFormVarCount(int count) throws ComponentException {
    if (count < 0)
      throw new ComponentException(202, "Invalid FormVarCount.");
    // Growing the list with setSize leaves null slots that ensureFormVar fills later; shrinking
    // drops the trailing entries. For example, a count of 3 on an empty list gives three nulls.
    formVars.setSize(count);
  }

  // -------------------------------------------------------------------------

  public FileVar getFileVar(int i) throws ComponentException {
    ensureFileVar(i);
    return (FileVar) fileVars.elementAt(i);
  }

  // -------------------------------------------------------------------------

  void ensureFileVar(int i) throws ComponentException {
    if (i < 0 || i >= fileVars.size())
      throw new ComponentException(202, "Invalid FileVarIndex.");
    if (fileVars.elementAt(i) == null)
      fileVars.setElementAt(new FileVar(), i);
  }

  // -------------------------------------------------------------------------

  public Vector getFileVars() {
    return fileVars;
  }

  // -------------------------------------------------------------------------

  public int getFileVarCount() {
    return fileVars.size();
  }

  // -------------------------------------------------------------------------

  private void setFileVarCount(int count) throws ComponentException {
    if (count < 0)
      throw new ComponentException(202, "Invalid FileVarCount.");
    // Unlike the form variables, growing adds real FileVar objects; going from size 1 to 3 adds
    // two. Shrinking truncates the list.
    if (count > fileVars.size())
      for (int i = fileVars.size(); i < count; i++)
        fileVars.add(new FileVar());
    else
      fileVars.setSize(count);
  }

  // -------------------------------------------------------------------------

  @Override
  public void doAction(int action) throws ComponentException {
    performAction(action);
  }

  // -------------------------------------------------------------------------

  private void performAction(int action) throws ComponentException {
    // Code 0 means interrupt. Because X_Nil is also 0, every other action code marks the request
    // busy.
    if (action == X_DO)
      doInterrupt();
    else {
      File tempFile = null;
      synchronized (actionLock) {
        // The check and the setting of formState share one synchronized block, so two concurrent
        // sends cannot both pass; the second gets error 532.
        if (formState != X_Nil)
          throw new ComponentException(532,
              "Busy performing current action.");
        prepareAction();
        formState = action;
      }
      try {
        switch (action) {
        case CLIENT_DO: {
          encoder.runAction(5);
          // ////////////Multipart//////////////
          int formVarCount = getFormVarCount();
          int fileVarCount = getFileVarCount();
          Vector parts = encoder.getParts();
          // Form variables enter the part list before file variables, so in the body all form
          // fields come first, each group in index order.
          for (int i = 0; i < formVarCount; i++) {
            FormVar fv = getFormVar(i);
            fv.setName(TextConverter.convert(fv.getName()));
            // A form variable that omits its content type gets an empty content-type header.
            if (fv.omitsContentType())
              fv.setHeaderContentType("");
            fv.setEncodingMode(X_DO);
            fv.setHeaderTransferEncoding("");
            parts.add(fv);
          }
          for (int i = 0; i < fileVarCount; i++) {
            FileVar fv = getFileVar(i);
            // A file variable with no content type is sent as application/octet-stream.
            if (fv.getContentType().length() == 0)
              fv.setHeaderContentType("application/octet-stream");
            // With no transfer encoding set, encoding mode 4 is used and the header is left empty;
            // otherwise the chosen encoding is written as the header.
            if (fv.getTransferEncoding().length() == 0) {
              fv.setEncodingMode(4);
              fv.setHeaderTransferEncoding("");
            } else
              fv.setHeaderTransferEncoding(fv.getTransferEncoding());
            parts.add(fv);
          }
          // With no variables at all, no temporary file, post file or multipart content type is
          // set, but the request is still sent through the base class.
          if (formVarCount + fileVarCount > 0) {
            tempFile = TempFiles.create();
            encoder
                .setOutputFile(TextConverter.convert(tempFile.toString()));
            encoder.runAction(3);

            // The boundary the encoder used is quoted into the content type so the receiver can
            // split the body into its parts.
            setRequestContentType("multipart/form-data; boundary=\""
                + encoder.getBoundary() + "\"");

            setPostFile(tempFile.toString());
          }
          // Passes action code 2 to the base class, which carries out the send with the post file
          // set above.
          super.doAction(CLIENT_UPDATE);
          break;
        }
        case CLIENT_UPDATE:
          // Both lists are emptied before action code 4 is passed to the base class.
          setFormVarCount(0);
          setFileVarCount(0);
          super.doAction(SERVER_UPDATED);
        }
      } finally {
        // The temporary file is removed whether the send succeeded or threw. A failure to delete
        // is reported as error 304 rather than thrown, so it cannot replace an exception from the
        // send.
        if (tempFile != null) {
          try {
            tempFile.delete();
          } catch (Exception e) {
            reportError(new ComponentException(304,
                    "Could not delete temporary file \""
                        + tempFile.getName()
                        + "\"."));
          }
        }
        synchronized (actionLock) {
          try {
            if (transport != null) {
              // When the transport status is 201, the connection is closed, and any error from
              // closing is ignored, before the transport is released.
              if (transport.getStatus() == 201) {
                try {
                  closeConnection(false, false);
                } catch (ComponentException e) {}
              }
              releaseTransport();
            }
          } finally {
            // This sits in the inner finally so the busy state is cleared and endAction runs even
            // if releasing the transport throws; otherwise every later action would fail with 532.
            formState = X_Nil;
            endAction();
          }
        }
      }
    }
  }

  // -------------------------------------------------------------------------

  @Override
  public void onConnected(int statusCode, String description) {
    if (listener != null)
      listener.fireConnected(statusCode, description);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onConnectionStatus(String event, int statusCode, String description, String detail) {
    // The detail argument is not forwarded.
    if (listener != null)
      listener.fireConnectionStatus(event, statusCode, description);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onRedirect(String location, boolean[] accept) {
    if (listener != null)
      listener.fireRedirect(location, accept);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onDisconnected(int statusCode, String description) {
    super.onDisconnected(statusCode, description);
    if (listener != null)
      listener.fireDisconnected(statusCode, description);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onError(int errorCode, String description) {
    if (listener != null)
      listener.fireError(errorCode, description);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onHeader(String field, String value) {
    // Headers reach the listener only while no transport is held.
    if (listener != null && transport == null)
      listener.fireHeader(field, value);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (listener != null && transport == null)
      listener.fireSetCookie(name, value, expires, domain, path, secure);
  }

  // -------------------------------------------------------------------------

  @Override
  public void onStartTransfer(int direction) {
    if (listener != null) {
      // Direction 0 is reported as overall progress: 0 at the start, a percentage during the
      // transfer and 100 at the end. Other directions get start, transfer and end events instead.
      if (direction == 0)
        listener.fireProgress(0);
      else
        listener.fireStartTransfer(direction);
    }
  }

  // -------------------------------------------------------------------------

  @Override
  public void onTransfer(int direction, long bytesTransferred, byte[] text) {
    if (listener != null) {
      // The percentage comes from this direction's transferStats entry, given the running byte
      // count.
      int pc = transferStats[direction].getPercent(bytesTransferred);
      if (direction == 0)
        listener.fireProgress(pc);
      else
        listener.fireTransfer(direction, bytesTransferred, pc, text);
    }
  }

  // -------------------------------------------------------------------------

  @Override
  public void onEndTransfer(int direction) {
    if (listener != null) {
      if (direction == 0)
        listener.fireProgress(100);
      else
        listener.fireEndTransfer(direction);
    }
  }

  // -------------------------------------------------------------------------

  protected MultipartEncoder encoder;
  private WebClientEvents listener;
  /**
   * 0 (X_Nil) when idle, otherwise the code of the running action; it is read and written only
   * inside actionLock.
   */
  private int formState = X_Nil;
  private Vector fileVars = new Vector<>();
  private Vector formVars = new Vector<>();

  // -------------------------------------------------------------------------

  private static final int X_Nil = 0;
  /**
   * Has the same value as X_Nil; performAction relies on action 0 meaning interrupt.
   */
  private static final int X_DO = 0;

  private static final int CLIENT_DO = 1;
  private static final int CLIENT_UPDATE = 2;
  private static final int SERVER_UPDATED = 4;
}
