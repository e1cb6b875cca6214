package BelvoVik;

/**
 * An element of a script. Each row handed to it runs the element once, with the row as the
 * context's output.
 */
public abstract class ScriptElement implements ScriptStatement, RowConsumer {
    /**
     * Where the element stands in its script; null when not known.
     */
    protected String location;

    public void addItem(FeedContext context, ResultRow row) throws OperationException {
        context.pushOutput(row);
        try {
            execute(context);
        } finally {
            context.popOutput();
        }
    }
}
