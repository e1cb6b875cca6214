/*
 * Reads feed rows from a source into a vector whose element 0 is the feed header, and can store
 * them to a local cache file or merge them with one. loadAndMerge drives this: it pushes this
 * object as the row consumer, so source rows arrive through addItem. Depending on mode, it then
 * loads the cache file, or compares fresh rows with cached ones so that items keeps only unseen
 * entries and the cache gains stubs for them. writeCacheFile then persists the result; mode,
 * cacheMode, cacheFile and the flags must be set before the call.
 */
package BelvoVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 *
 * Implements a simple RSS cache
 *
 */
public class FeedCache implements RowConsumer {
    /**
     * MODE_READ and MODE_WRITE are both 1, and MODE_MERGE and MODE_NONE both 0, so tests against
     * these constants compare only the number.
     */
    public static int MODE_READ = 1;
    public static int MODE_WRITE =  1;
    public static int MODE_LOAD =  2;
    public static int MODE_MERGE =  0;
    public static int MODE_NONE = 0;

    /**
     * Set from the cache file's modification time when readCacheFile finds the file.
     */
    public String lastModified = null;

    public String cacheFile = null;
    public int cacheMode = MODE_NONE;

    public boolean mergeByLink = false;
    private Vector items= new Vector();
    public int mode = MODE_WRITE;
    public ResultRow feedHeader = null;
    private Vector previousItems = new Vector();
    private FeedSource source = null;
    public int itemLimit = 0;
    private String baseUrl = "";
    public boolean useQuery = false;
    public static void writeCacheFile(FeedContext context, Vector items, String cacheFile) throws OperationException {
        // An empty or null list leaves the file untouched, even when cacheFile is null.
        if (items == null || items.size() == 0) {
            return; // nothing to write
        }
        if (cacheFile == null) {
            throw new OperationException("rsb:cache", "A file name should be specified to use feed caching.");
        }
        // Element 0 is written as the feed header, stamped with the current GMT time; rows from
        // index 1 on become feed items.
        ResultRow row = (ResultRow)items.elementAt(0);
        String currentDate = new Date().toGMTString();

        OutputStream res = null;
        FeedWriter writer = null;
        try {
            row.setValue("rsb:cached_date", "" + currentDate);
            res = new FileOutputStream(cacheFile);
            writer = new FeedWriter();

            writer.header = row;
            writer.output = res;

            for (int i = 1; i < items.size(); i++) {
                writer.writeItem(null, (ResultRow)items.elementAt(i));
            }
        } catch (IOException ioe) {
            throw new OperationException("rsb:cache", "Failed to cache the feed due to the following error. " + ExceptionUtil.describe(ioe));
        } catch (OperationException oe) {
            if (writer != null) {
                writer.writeError(null, oe);
            }
        } finally {
            if (writer != null) {
                writer.finish(null);
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) { }
            }
        }
    }

    public FeedCache(String cacheFile, String baseUrl) throws OperationException {
        this.baseUrl = baseUrl;
        this.source = FeedSources.open(cacheFile, baseUrl);
    }

    public FeedCache(FeedContext context,String cacheFile, String baseUrl) throws OperationException {
        this.baseUrl = baseUrl;
        this.source = FeedSources.openInContext(context,cacheFile, baseUrl);
    }

    public FeedCache(FeedContext context, String query, RequestSink request) throws OperationException {

        // Only the request is kept; query is not used and baseUrl keeps its empty default.
        this.source = new RequestFeedSource(request);
    }

    private boolean isSameItem(ResultRow item1, ResultRow item2, boolean alsoCompareLinks) {
        String guid1 = item1.getValue("rss:guid",false);
        String guid2 = item2.getValue("rss:guid",false);
        String link1 = item1.getValue("rss:link",false);
        String link2 = item2.getValue("rss:link",false);
        // A GUID match decides when both rows have one, even if their links agree. Links count
        // only when a GUID is missing and alsoCompareLinks is set; otherwise the rows never match.
        if (guid1 != null && guid2 != null) {
            return guid1.equals(guid2);
        } else if (link1 != null && link2 != null && alsoCompareLinks) {
            return link1.equals(link2);
        }
        return false;
    }

    public void addItem(FeedContext context,ResultRow row) throws OperationException {
        // Called for each row read while this object is the pushed consumer, appending after the
        // rows already held.
        items.addElement(ResultRow.copyOf(row,false));
    }

    public Vector getItems() {
        return items;
    }

    public void load(FeedContext context) throws OperationException {
        loadAndMerge(context,new ResultRow());
    }

    /**
     * In write and merge modes, header is the row filled during the read. It ends up at element
     * 0 of items.
     */
    public void loadAndMerge(FeedContext context, ResultRow header) throws OperationException {
        // Fresh input and the given header are pushed so the source writes feed-level values into
        // header. Parameters are replaced by an empty row unless useQuery is set, and the finally
        // block pops exactly what was pushed.
        if (mode == MODE_MERGE || mode == MODE_WRITE) {
            context.pushInput(new ResultRow());
            context.pushOutput(header);

            try {
                if (!useQuery) {
                    context.pushParameters(new ResultRow());
                }
                context.pushConsumer(this);
                source.read(context, false);

                // The header goes in front of the rows that addItem appended during the read.
                items.insertElementAt(header,0);
            } finally {
                context.popInput();
                context.popOutput();
                context.popConsumer();
                if (!useQuery) {
                    context.popParameters();
                }
            }
        } else if (mode == MODE_LOAD) {
            readCacheFile(context);
        }

        Vector curItems = null;

        if (mode == MODE_MERGE) {
            // Merge: rows just read become previousItems and the cache file is read into curItems.
            // items is then rebuilt to hold the source header plus only the source rows not found
            // in the cache.
            previousItems = items;

            items = new Vector();
            readCacheFile(context);
            curItems = items;

            items = new Vector();

            // get metadata from previous cache
            items.insertElementAt(previousItems.elementAt(0), 0);
            ResultRow specialTag = new ResultRow();
            specialTag.setValue("rss:treatas","");
            // The cache's own header is replaced by a row carrying rss:treatas, which heads what
            // is written back; an empty cache, as when the file is missing, just gets this row.
            if (curItems.size() > 0) {
                curItems.remove(0);
            }
            curItems.insertElementAt(specialTag,0);

            // Item i is sought in curItems from index i upward, then from min(i, size)-1 down to
            // 1, so every cached row but the header is checked. Example: source [H, A, B] against
            // cache [T, A]: A matches at 1; for B both scans miss, so items becomes [H, B] and
            // curItems [T, A, stub of B].
            for (int i=1; i<previousItems.size(); i++) {
                ResultRow row = (ResultRow)previousItems.elementAt(i);
                boolean found = false;
                // merge with the previous cache...
                for (int j=i; j < curItems.size(); j++) {
                    if (isSameItem(row,(ResultRow)curItems.elementAt(j),mergeByLink)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // compare in the opposite direction
                    for (int j=Math.min(i, curItems.size())-1; j >=1; j--) {
                        if (isSameItem(row,(ResultRow)curItems.elementAt(j),mergeByLink)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // the item isn't in the cache yet
                    items.add(row);
                    // The cache keeps only a stub with the identifying fields. A row with no GUID,
                    // and no link used, is not recorded and will count as new again next time.
                    ResultRow copy = new ResultRow();
                    boolean writeCopy = false;
                    if (row.getEntry("rss:guid") != null) {
                        copy.putEntry("rss:guid",row.getEntry("rss:guid"));
                        writeCopy = true;
                    }
                    if (row.getEntry("rss:link") != null && mergeByLink) {
                        copy.putEntry("rss:link", row.getEntry("rss:link"));
                        writeCopy = true;
                    }
                    //don't keep uncachable rows
                    if (writeCopy) {
                        curItems.add(copy);
                    }
                }
            }
        }
        // Nothing is written without cacheFile. Write mode saves items, merge mode saves the
        // updated cache list, and load mode writes nothing.
        if (cacheFile != null) {
            if (mode == MODE_WRITE) {
                writeCacheFile(context,items,this.cacheFile);
            } else if (mode == MODE_MERGE) {
                writeCacheFile(context,curItems,this.cacheFile);
            }
        }
    }

    private String appendQuery(String url, ResultRow parameters) {
        String res = url;

        String query = FeedSources.toQueryString(parameters);

        // The question mark is added only for a non-empty query.
        if (!query.equals("")) {
            res += "?" + query;
        }

        return res;
    }

    public ResultRow getItem(int n) {
        // An out-of-range index yields null instead of an exception.
        try {
            return (ResultRow)items.elementAt(n);
        } catch (Exception e) {

        }
        return null;
    }

    public int getItemCount() {
        return items.size();
    }

    private void readCacheFile(FeedContext context) throws OperationException {

        // The URL is checked before any cache access, with the parameters appended as a query
        // string when useQuery is set.
        if (useQuery) {
            String enc = appendQuery(baseUrl,context.parameters());
            FeedSources.checkUrl(enc);
        } else {
            FeedSources.checkUrl(baseUrl);
        }

        // Only a cacheMode equal to MODE_READ reads anything, and a missing file leaves items and
        // lastModified unchanged.
        if (cacheMode == MODE_READ) {
            if (cacheFile == null) {
                throw new OperationException("rsb:cache", "A file name should be specified to use feed caching.");
            }
            File local = new File(cacheFile);
            if (local.exists()) {
                lastModified = new Date(local.lastModified()).toGMTString();

                try {
                    ResultRow currentRow = context.currentInput();
                    ResultRow contextRow = new ResultRow();

                    context.pushOutput(contextRow);
                    context.pushInput(currentRow);
                    context.pushConsumer(this);

                    String readCacheFile = cacheFile;
                    if (readCacheFile.indexOf("://") != -1) {
                        readCacheFile = "file://" + readCacheFile;
                    }
                    FileFeedSource fsrc = new FileFeedSource(readCacheFile);

                    fsrc.read(context, false);
                    // The row filled as output during the read becomes element 0, ahead of the
                    // rows added through addItem.
                    items.add(0, contextRow);
                } finally {
                    context.popConsumer();
                    context.popOutput();
                    context.popInput();
                }
            }
        }
    }
}
