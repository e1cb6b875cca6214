/*
 * Receives a web client's events, one method per event; unlike WebClientBase's abstract handlers
 * it also has fireProgress and a percentDone argument on fireTransfer, while fireConnectionStatus
 * has no detail argument.
 */
package BelvoVik;

/**
 * Listener of a web client's events, as MultipartFormRequest forwards them.
 */
public interface WebClientEvents
{
  void fireConnected(int statusCode, String description);
  void fireConnectionStatus(String event, int statusCode, String description);
  void fireRedirect(String location, boolean[] accept);
  void fireDisconnected(int statusCode, String description);
  void fireError(int errorCode, String description);
  void fireHeader(String field, String value);
  void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);
  void fireProgress(int percent);
  void fireStartTransfer(int direction);
  void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
  void fireEndTransfer(int direction);
}
