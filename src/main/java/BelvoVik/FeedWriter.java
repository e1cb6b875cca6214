package BelvoVik;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a feed as an RSS document to output: the frame with the header row's values, then each
 * item. A name "rss:x" is written as the element x; any other name as it stands.
 */
public class FeedWriter {
    public ResultRow header;
    public OutputStream output;
    /**
     * The elements of the current item that isItemTag does not claim.
     */
    protected StringBuffer itemContent = new StringBuffer();
    private OutputStreamWriter out;
    private ResultRow current;

    protected String getRootName() {
        return "rss";
    }

    protected String getItemName() {
        return "item";
    }

    /**
     * True for the names that writeItem(out) writes itself rather than through itemContent.
     */
    protected boolean isItemTag(String name) {
        return false;
    }

    /**
     * Writes the body of the current item.
     */
    protected void writeItem(OutputStreamWriter out) throws ServiceException, IOException {
        out.write(itemContent.toString());
    }

    public void writeItem(FeedContext context, ResultRow row) throws IOException, OperationException {
        start();
        current = row;
        itemContent = new StringBuffer();
        for (Object name : row.getValues().keySet()) {
            if (!isItemTag((String) name)) {
                appendElement(itemContent, (String) name, row.getValue((String) name));
            }
        }
        out.write("<" + getItemName() + ">");
        writeItem(out);
        out.write("</" + getItemName() + ">");
    }

    /**
     * Writes the error into the document as an rsb:error element.
     */
    public void writeError(FeedContext context, OperationException error) throws OperationException {
        try {
            start();
            StringBuffer sb = new StringBuffer();
            appendElement(sb, "rsb:error", error.getCode() + ": " + error.getMessage());
            out.write(sb.toString());
        } catch (IOException e) {
            throw new OperationException("rsb:feed", "Failed to write the feed. " + ExceptionUtil.describe(e));
        }
    }

    /**
     * Closes the document, writing its frame first when no item was written.
     */
    public void finish(FeedContext context) throws OperationException {
        try {
            start();
            out.write("</channel></" + getRootName() + ">");
            out.flush();
        } catch (IOException e) {
            throw new OperationException("rsb:feed", "Failed to write the feed. " + ExceptionUtil.describe(e));
        }
    }

    protected FeedWriter getReader() {
        return this;
    }

    /**
     * The item being written.
     */
    protected ResultSource getCurrent() {
        return current::getValue;
    }

    protected void appendElement(StringBuffer sb, String name, String value) {
        String tag = name.startsWith("rss:") ? name.substring(4) : name;
        sb.append('<').append(tag).append('>').append(StringUtils.escapeXml(value)).append("</").append(tag).append('>');
    }

    private void start() throws IOException {
        if (out != null) {
            return;
        }
        out = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + getRootName()
                + " version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:rsb=\"urn:rsb\"><channel>");
        StringBuffer sb = new StringBuffer();
        for (Object name : header == null ? java.util.Set.of() : header.getValues().keySet()) {
            appendElement(sb, (String) name, header.getValue((String) name));
        }
        out.write(sb.toString());
    }
}
