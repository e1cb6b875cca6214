/*
 * Checks FeedCache reading a feed resource and combining it with a cache file, plus the output of
 * RssItemWriter and ResponseWriter. cache builds a FeedCache for a resource under /feeds, points
 * it at the one cache.xml in the temp directory and runs loadAndMerge in the given mode, so within
 * a test each call builds on what earlier calls wrote. Item 0 holds the channel values and entries
 * start at index 1, which is where guids starts. The HTTP test serves the same feed from a local
 * HttpServer.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedsTest {
    /**
     * A new directory per test, so each test starts without a cache file.
     */
    @TempDir
    Path dir;

    private FeedCache cache(String feed, int mode) throws OperationException {
        FeedCache cache = new FeedCache(getClass().getResource("/feeds/" + feed).toString(), "");
        cache.cacheFile = dir.resolve("cache.xml").toString();
        cache.cacheMode = FeedCache.MODE_READ;
        cache.mode = mode;
        cache.loadAndMerge(new FeedContext(), new ResultRow());
        return cache;
    }

    private static String guids(FeedCache cache) {
        StringBuilder sb = new StringBuilder();
        // Starts at 1 to skip the channel item; a missing guid is appended as null.
        for (int i = 1; i < cache.getItemCount(); i++) {
            sb.append(cache.getItem(i).getValue("rss:guid")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void writeMergeAndLoad() throws Exception {
        // WRITE stores feed3's three entries; MERGE with feed4 then yields only g4, the entry not
        // yet cached.
        FeedCache written = cache("feed3.xml", FeedCache.MODE_WRITE);
        assertEquals("News", written.getItem(0).getValue("rss:title"));
        assertEquals("g1 g2 g3", guids(written));

        FeedCache merged = cache("feed4.xml", FeedCache.MODE_MERGE);
        assertEquals("g4", guids(merged));
        assertEquals("Four", merged.getItem(1).getValue("rss:title"));

        // LOAD returns everything cached, all four entries, plus a cached date on the channel
        // item.
        FeedCache loaded = cache("feed3.xml", FeedCache.MODE_LOAD);
        assertEquals("g1 g2 g3 g4", guids(loaded));
        // Item 3 is g3, whose title comes back with its ampersand as plain text.
        assertEquals("Three & more", loaded.getItem(3).getValue("rss:title"));
        assertNotNull(loaded.getItem(0).getValue("rsb:cached_date"));
    }

    @Test
    void mergeComparesLinksOnlyWhenAsked() throws Exception {
        cache("feed3.xml", FeedCache.MODE_WRITE);
        FeedCache byLink = new FeedCache(getClass().getResource("/feeds/links4.xml").toString(), "");
        byLink.cacheFile = dir.resolve("cache.xml").toString();
        byLink.cacheMode = FeedCache.MODE_READ;
        byLink.mode = FeedCache.MODE_MERGE;
        // With mergeByLink the links4 rows are matched by link, leaving one new entry, Five.
        byLink.mergeByLink = true;
        byLink.loadAndMerge(new FeedContext(), new ResultRow());
        assertEquals(2, byLink.getItemCount());
        assertEquals("Five", byLink.getItem(1).getValue("rss:title"));

        // Without mergeByLink, rows lacking a guid never match and all count as new.
        assertEquals(5, cache("links4.xml", FeedCache.MODE_MERGE).getItemCount());
    }

    @Test
    void mergeFindsCachedRowsBehindRowsWithoutGuid() throws Exception {
        cache("feed3.xml", FeedCache.MODE_WRITE);
        FeedCache merged = cache("mixed5.xml", FeedCache.MODE_MERGE);
        // Only the two entries without a guid come out as new.
        assertEquals("null null", guids(merged));
    }

    @Test
    void httpFeedIsFetched() throws Exception {
        // Port from the feed.port system property, or 0 for any free port; the actual port is read
        // back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("feed.port", 0)), 0);
        server.createContext("/", exchange -> {
            byte[] body = getClass().getResourceAsStream("/feeds/feed3.xml").readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The feed is fetched from the server's base URL by load, with no cache file involved.
            FeedCache cache = new FeedCache("feeds/news.xml", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            cache.load(new FeedContext());
            assertEquals("g1 g2 g3", guids(cache));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void rssItemWriterFallsBack() throws Exception {
        RssItemWriter writer = new RssItemWriter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.output = out;
        writer.header = row("rss:title", "Channel");
        // The title falls back from rss to atom, atom:content serves as description, and a row
        // with neither title gets Untitled Item with its fields written as escaped XML text in the
        // description.
        writer.writeItem(null, row("rss:title", "A", "rss:description", "a < b"));
        writer.writeItem(null, row("atom:title", "B", "atom:content", "b"));
        writer.writeItem(null, row("rss:link", "http://x/c"));
        writer.finish(null);
        String xml = out.toString("UTF-8");
        assertTrue(xml.contains("<channel><title>Channel</title><item><title>A</title><description>a &lt; b</description></item>"
                + "<item><title>B</title><description>b</description></item>"
                + "<item><title>Untitled Item</title><description>&lt;link&gt;http://x/c&lt;/link&gt;</description></item>"
                + "</channel></rss>"), xml);
    }

    @Test
    void responseWriterWritesThroughFormatter() throws Exception {
        // The formatter returns fixed markers, so the output shows the call order and that
        // includeHeader was false.
        ResponseFormatter formatter = new ResponseFormatter() {
            public String formatDescription() {
                return "[fields]";
            }

            public String formatRow(ResultRowContext row) {
                return (row.isIncludeHeader() ? "header " : "") + "row " + row.get("id");
            }

            public String formatResponse(ResultRowContext response, ResultRow row) {
                return ";response " + response.get("name");
            }
        };
        ResponseWriter writer = new ResponseWriter(formatter);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResponseContext context = new ResponseContext(row("name", "q"), out);
        writer.writeDescription(context);
        writer.writeEntity(context, row("id", "7"));
        writer.writeResponse(context);
        // Description, entity and response appear in call order with nothing between them.
        assertEquals("[fields]row 7;response q", out.toString("UTF-8"));

        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        // A failing stream is turned into an OperationException with this code and the cause's
        // text at the end of the message.
        OperationException e = assertThrows(OperationException.class,
                () -> writer.writeDescription(new ResponseContext(new ResultRow(), broken)));
        assertEquals("rsb:repsonse", e.getCode());
        assertTrue(e.getMessage().endsWith("disk full"));
        OperationException fault = new OperationException("x", "y");
        // writeFault throws the very fault it was given.
        assertSame(fault, assertThrows(OperationException.class, () -> writer.writeFault(context, fault)));
    }

    /**
     * Builds a ResultRow from name, value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static ResultRow row(String... pairs) {
        ResultRow row = new ResultRow();
        for (int i = 0; i < pairs.length; i += 2) {
            row.setValue(pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
