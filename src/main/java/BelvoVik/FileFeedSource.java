/*
 * Reads an RSS document from a file and splits its channel into the feed's own values and its
 * items. read opens the path and hands the stream to parse, which FeedSources also calls for HTTP
 * bodies. parse puts each channel element other than item on the context's current output row.
 * Unless headerOnly is set, it also turns each item into a new row for the current consumer.
 */
package BelvoVik;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an RSS document from a file path or a file: URL.
 */
public class FileFeedSource implements FeedSource {
    private final String location;

    public FileFeedSource(String location) {
        this.location = location;
    }

    public void read(FeedContext context, boolean headerOnly) throws OperationException {
        // A file: location is turned into a path through URI, so the scheme and any escapes are
        // handled. Any other text is taken as a plain path.
        Path path = location.startsWith("file:") ? Paths.get(URI.create(location)) : Paths.get(location);
        try (InputStream in = Files.newInputStream(path)) {
            parse(context, in, headerOnly);
        } catch (java.io.IOException e) {
            throw new OperationException("rsb:feed", "Failed to read the feed " + location + ". " + ExceptionUtil.describe(e));
        }
    }

    /**
     * Reads the channel of an RSS document. An element without a prefix is named "rss:" and its
     * own name, so that &lt;title&gt; gives rss:title; one with a prefix keeps it.
     */
    static void parse(FeedContext context, InputStream in, boolean headerOnly) throws OperationException {
        Element channel;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // Only the first channel element in the document is read.
            channel = (Element) root.getElementsByTagName("channel").item(0);
        } catch (Exception e) {
            throw new OperationException("rsb:feed", "The feed is not a valid RSS document. " + ExceptionUtil.describe(e));
        }
        for (Node n = channel.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only element children count; text and whitespace between elements are skipped.
            if (!(n instanceof Element)) {
                continue;
            }
            if (!n.getNodeName().equals("item")) {
                // The whole text content is taken, so the text of any nested elements is joined
                // into one value.
                context.currentOutput().setValue(nameOf(n), n.getTextContent());
            } else if (!headerOnly) {
                ResultRow item = new ResultRow();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) {
                        item.setValue(nameOf(c), c.getTextContent());
                    }
                }
                // Each item goes to the consumer as soon as it is read, before any later channel
                // elements are handled.
                context.addItem(item);
            }
        }
    }

    private static String nameOf(Node n) {
        // Example: dc:creator keeps its name, while link becomes rss:link.
        return n.getNodeName().indexOf(':') < 0 ? "rss:" + n.getNodeName() : n.getNodeName();
    }
}
