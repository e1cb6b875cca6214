package BelvoVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * HTTP client behind the form components, over the JDK's HttpClient. Action 2 posts the post file
 * (or an empty body) to the URL and reads the answer, action 4 resets the request. Events: Connected,
 * one Header per response header, Start/Transfer/EndTransfer of the answer body as transfer 0, and
 * Disconnected when the transport is released.
 */
public abstract class WebClientBase
{
  /** Byte count of one transfer, for its percent. */
  protected static class TransferStats
  {
    long total = -1;

    int getPercent(long done)
    {
      return total > 0 ? (int) (done * 100 / total) : 0;
    }
  }

  /** The answer whose body is being read. */
  protected static class Transport
  {
    final HttpResponse<InputStream> response;

    Transport(HttpResponse<InputStream> response)
    {
      this.response = response;
    }

    int getStatus()
    {
      return response.statusCode();
    }
  }

  protected final Object actionLock = new Object();
  protected Transport transport;
  protected TransferStats[] transferStats = { new TransferStats() };
  private HttpClient client;
  private String url = "";
  private String postFile;
  private String requestContentType = "";
  private Thread actionThread;

  public WebClientBase(Object listener, Object owner)
  {
    reset(true);
  }

  /** Clears the request; a permanent reset also drops the client with its open connections. */
  public void reset(boolean permanent)
  {
    url = "";
    postFile = null;
    requestContentType = "";
    if (permanent) {
      client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    }
  }

  protected String config(ConfigSetting setting) throws ComponentException
  {
    throw new ComponentException(201, "Unknown configuration setting.");
  }

  public void setUrl(String url) { this.url = url; }

  public void setPostFile(String postFile) { this.postFile = postFile; }

  public void setRequestContentType(String contentType) { requestContentType = contentType; }

  public void interrupt() throws ComponentException
  {
    doInterrupt();
  }

  public void doAction(int action) throws ComponentException
  {
    if (action == 2) {
      send();
    } else if (action == 4) {
      reset(false);
    }
  }

  /** Called under actionLock when an action starts. */
  protected void prepareAction()
  {
    actionThread = Thread.currentThread();
  }

  /** Called under actionLock when an action ends; the request body belongs to that action. */
  protected void endAction()
  {
    actionThread = null;
    postFile = null;
    requestContentType = "";
  }

  /** Stops the running action: its thread's wait for the answer or for body bytes fails. */
  protected void doInterrupt()
  {
    synchronized (actionLock) {
      if (actionThread != null) {
        actionThread.interrupt();
      }
    }
  }

  protected void reportError(ComponentException e)
  {
    onError(e.getCode(), e.getMessage());
  }

  private void send() throws ComponentException
  {
    try {
      HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(postFile == null
          ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofFile(Path.of(postFile)));
      if (requestContentType.length() > 0) {
        b.header("Content-Type", requestContentType);
      }
      HttpResponse<InputStream> r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
      onConnected(0, "OK");
      r.headers().map().forEach((field, values) -> values.forEach(v -> onHeader(field, v)));
      transport = new Transport(r);
      transferStats[0].total = r.headers().firstValueAsLong("Content-Length").orElse(-1);
      onStartTransfer(0);
      InputStream in = r.body();
      byte[] buf = new byte[8192];
      long done = 0;
      for (int n; (n = in.read(buf)) >= 0; ) {
        done += n;
        onTransfer(0, done, Arrays.copyOf(buf, n));
      }
      onEndTransfer(0);
    } catch (IOException | InterruptedException e) {
      throw new ComponentException(301, "HTTP request failed: " + e);
    }
  }

  /** Closes the answer's stream, unless abort after reading the rest; notify raises Disconnected. */
  protected void closeConnection(boolean abort, boolean notify) throws ComponentException
  {
    try (InputStream in = transport.response.body()) {
      if (!abort) {
        in.transferTo(OutputStream.nullOutputStream());
      }
    } catch (IOException e) {
      throw new ComponentException(301, "Could not close the connection: " + e);
    }
    if (notify) {
      onDisconnected(0, "OK");
    }
  }

  /** Gives up the transport and raises Disconnected. */
  protected void releaseTransport()
  {
    try {
      closeConnection(true, false);
    } catch (ComponentException e) {
      reportError(e);
    }
    onDisconnected(0, "OK");
  }

  /** Drops the transport; subclasses tell their listener afterwards. */
  public void onDisconnected(int statusCode, String description)
  {
    transport = null;
  }

  public abstract void onConnected(int statusCode, String description);
  public abstract void onConnectionStatus(String event, int statusCode, String description, String detail);
  public abstract void onRedirect(String location, boolean[] accept);
  public abstract void onError(int errorCode, String description);
  public abstract void onHeader(String field, String value);
  public abstract void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);
  public abstract void onStartTransfer(int direction);
  public abstract void onTransfer(int direction, long bytesTransferred, byte[] text);
  public abstract void onEndTransfer(int direction);
}
