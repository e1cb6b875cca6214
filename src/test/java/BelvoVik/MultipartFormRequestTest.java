/*
 * Posts a multipart/form-data request to a local HttpServer and checks the parts, the listener
 * events and the cleanup of the temporary file. The handler records each request's Content-Type
 * and body and lists new temp-directory files starting with "form", catching the file that exists
 * while the body is being received. The static lists are filled on the server thread and reset
 * before each test. parts() splits a recorded body on its boundary so each part's headers and
 * bytes can be compared.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.*;

/** A multipart form post to a server on 127.0.0.1. */
class MultipartFormRequestTest
{
  static HttpServer server;
  static String url;
  static final List<String> contentTypes = new ArrayList<>();
  static final List<byte[]> bodies = new ArrayList<>();
  static final List<File> tempFilesSeen = new ArrayList<>();
  static final File tmp = new File(System.getProperty("java.io.tmpdir"));
  static Set<String> tempBefore;

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the system choose a free port; the URL is built from the bound address
    // afterwards.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      contentTypes.add(ex.getRequestHeaders().getFirst("Content-Type"));
      bodies.add(ex.getRequestBody().readAllBytes());
      for (String f : tmp.list()) {
        if (f.startsWith("form") && !tempBefore.contains(f)) tempFilesSeen.add(new File(tmp, f));
      }
      ex.getResponseHeaders().add("X-Test", "yes");
      // Content length 2 matches the "ok" body exactly.
      ex.sendResponseHeaders(200, 2);
      ex.getResponseBody().write("ok".getBytes());
      ex.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
  }

  @AfterAll
  static void stop() { server.stop(0); }

  @BeforeEach
  void clear()
  {
    contentTypes.clear();
    bodies.clear();
    tempFilesSeen.clear();
    // Names present before the test, so that files created during a request can be told apart.
    tempBefore = new HashSet<>(Arrays.asList(tmp.list()));
  }

  static String resource(String name) throws Exception
  {
    return Path.of(MultipartFormRequestTest.class.getResource("/multipart/" + name).toURI()).toString();
  }

  /** Each part of a multipart body: its header block and its bytes. */
  static Map<String, Object[]> parts(String contentType, byte[] body)
  {
    // The boundary is taken from the Content-Type, with or without quotes.
    String boundary = contentType.replaceAll(".*boundary=\"?([^\"]+)\"?", "$1");
    // ISO-8859-1 maps each byte to one char, so binary file bytes come back unchanged through
    // getBytes.
    String s = new String(body, StandardCharsets.ISO_8859_1);
    Map<String, Object[]> parts = new LinkedHashMap<>();
    for (String p : s.split("--" + boundary)) {
      int end = p.indexOf("\r\n\r\n");
      // The preamble and the closing "--" piece have no blank line and are skipped here.
      if (end < 0) continue;
      // Offset 2 skips the CRLF after the boundary, and the body stops before the CRLF that
      // precedes the next boundary.
      String head = p.substring(2, end);
      String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
      parts.put(name, new Object[] { head, p.substring(end + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1) });
    }
    return parts;
  }

  @Test
  void postsFieldsAndFilesAndRaisesEvents() throws Exception
  {
    List<String> events = new ArrayList<>();
    MultipartFormRequest[] req = new MultipartFormRequest[1];
    WebClientEvents listener = (WebClientEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { WebClientEvents.class }, (p, m, a) -> {
          // Each listener call is logged by method name, with progress calls also logging their
          // first argument.
          events.add(m.getName() + (m.getName().equals("fireProgress") ? a[0] : ""));
          if (m.getName().equals("fireHeader") && a[0].toString().equalsIgnoreCase("x-test")) {
            try {
              // A second send started from the header event, while the first is still running,
              // must be refused, here with code 532.
              req[0].sendMultipart();
            } catch (ComponentException e) {
              events.add("refused " + e.getCode());
            }
          }
          return null;
        });
    req[0] = new MultipartFormRequest(listener, null);
    MultipartFormRequest r = req[0];
    r.addFormVar("user", "Zoë");
    r.addFormVar("note", "line1\r\nline2");
    // The index is zero-based: 1 picks "note", the second form variable.
    r.config(new ConfigSetting("FormVarContentType[1]=text/plain"));
    assertEquals("text/plain", r.config(new ConfigSetting("FormVarContentType[1]")));
    r.addFileVar("doc", resource("hello.txt"));
    // Without this setter a file goes as application/octet-stream, as "blob" shows.
    r.getFileVar(0).setContentType("text/plain");
    r.addFileVar("blob", resource("data.bin"));
    r.sendAction(url);

    assertTrue(contentTypes.get(0).startsWith("multipart/form-data; boundary="));
    Map<String, Object[]> parts = parts(contentTypes.get(0), bodies.get(0));
    assertEquals(List.of("user", "note", "doc", "blob"), new ArrayList<>(parts.keySet()));
    assertEquals("Content-Disposition: form-data; name=\"user\"", parts.get("user")[0]);
    // Form values are sent as UTF-8.
    assertArrayEquals("Zoë".getBytes(StandardCharsets.UTF_8), (byte[]) parts.get("user")[1]);
    assertEquals("Content-Disposition: form-data; name=\"note\"\r\nContent-Type: text/plain", parts.get("note")[0]);
    assertArrayEquals("line1\r\nline2".getBytes(), (byte[]) parts.get("note")[1]);
    assertEquals("Content-Disposition: form-data; name=\"doc\"; filename=\"hello.txt\"\r\nContent-Type: text/plain",
        parts.get("doc")[0]);
    assertArrayEquals(Files.readAllBytes(Path.of(resource("hello.txt"))), (byte[]) parts.get("doc")[1]);
    assertEquals("Content-Disposition: form-data; name=\"blob\"; filename=\"data.bin\"\r\n"
        + "Content-Type: application/octet-stream", parts.get("blob")[0]);
    assertArrayEquals(Files.readAllBytes(Path.of(resource("data.bin"))), (byte[]) parts.get("blob")[1]);

    // Order expected: connected, the refused nested send, progress 0 then 100 twice, disconnected;
    // header events are left out and only checked to occur.
    assertEquals(List.of("fireConnected", "refused 532", "fireProgress0", "fireProgress100", "fireProgress100",
        "fireDisconnected"), events.stream().filter(e -> !e.equals("fireHeader")).toList());
    assertTrue(events.contains("fireHeader"));
    // Exactly one temporary file existed during the upload, and it is gone afterwards.
    assertEquals(1, tempFilesSeen.size());
    assertFalse(tempFilesSeen.get(0).exists());
  }

  @Test
  void sendUpdateDropsFormAndFileVariables() throws Exception
  {
    MultipartFormRequest r = new MultipartFormRequest(null, null);
    r.addFormVar("a", "1");
    r.addFileVar("doc", resource("hello.txt"));
    // Works with no URL set yet; afterwards "a" and "doc" are gone, so only "b" is posted.
    r.sendUpdate();
    r.setUrl(url);
    r.addFormVar("b", "2");
    r.sendMultipart();
    assertEquals(List.of("b"), new ArrayList<>(parts(contentTypes.get(0), bodies.get(0)).keySet()));
  }

  @Test
  void errorPathsAndIdleAfterFailure() throws Exception
  {
    MultipartFormRequest r = new MultipartFormRequest(null, null);
    ComponentException e = assertThrows(ComponentException.class,
        () -> r.config(new ConfigSetting("FormVarContentType[0]=text/plain")));
    // 202 for an index with no form variable; getFileVar(0) on an empty list gives the same code.
    assertEquals(202, e.getCode());
    assertEquals(202, assertThrows(ComponentException.class, () -> r.getFileVar(0)).getCode());

    r.setUrl(url);
    r.addFileVar("gone", new File(tmp, "no-such-file.bin").getPath());
    // A missing file fails with 305 before any byte reaches the server and leaves no "form" temp
    // file.
    assertEquals(305, assertThrows(ComponentException.class, r::sendMultipart).getCode());
    assertTrue(bodies.isEmpty());
    assertTrue(Arrays.stream(tmp.list()).filter(f -> f.startsWith("form")).allMatch(tempBefore::contains));

    // getFileVars gives the request's own list, so clearing it lets the same request send after
    // the failure.
    r.getFileVars().clear();
    r.addFormVar("a", "1");
    r.sendMultipart();
    assertEquals(1, bodies.size());
  }
}
