package BelvoVik;

/**
 * Takes the item rows that a feed source reads.
 */
public interface RowConsumer {
    void addItem(FeedContext context, ResultRow row) throws OperationException;
}
