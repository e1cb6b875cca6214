package BelvoVik;

/**
 * A statement of a script, run against the feed context.
 */
public interface ScriptStatement {
    void execute(FeedContext context) throws OperationException;
}
