package BelvoVik;

/**
 * Reads a feed into a context: the feed's own values go to the current output row, each item to
 * the current consumer. With headerOnly set the items are not read.
 */
public interface FeedSource {
    void read(FeedContext context, boolean headerOnly) throws OperationException;
}
