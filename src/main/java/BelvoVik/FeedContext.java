package BelvoVik;

import java.util.LinkedList;

/**
 * The state a feed is read in: stacks of input rows, output rows (a source puts the feed's
 * header values into the current output), parameter rows and row consumers (which take the
 * items). Each current value is the one pushed last, null when none is pushed.
 */
public class FeedContext {
    private final LinkedList<ResultRow> inputs = new LinkedList<>();
    private final LinkedList<ResultRow> outputs = new LinkedList<>();
    private final LinkedList<ResultRow> parameters = new LinkedList<>();
    private final LinkedList<RowConsumer> consumers = new LinkedList<>();

    public void pushInput(ResultRow row) {
        inputs.push(row);
    }

    public void popInput() {
        inputs.pop();
    }

    public ResultRow currentInput() {
        return inputs.peek();
    }

    public void pushOutput(ResultRow row) {
        outputs.push(row);
    }

    public void popOutput() {
        outputs.pop();
    }

    public ResultRow currentOutput() {
        return outputs.peek();
    }

    public void pushParameters(ResultRow row) {
        parameters.push(row);
    }

    public void popParameters() {
        parameters.pop();
    }

    public ResultRow parameters() {
        return parameters.peek();
    }

    public void pushConsumer(RowConsumer consumer) {
        consumers.push(consumer);
    }

    public void popConsumer() {
        consumers.pop();
    }

    /**
     * Hands an item row to the current consumer.
     */
    public void addItem(ResultRow row) throws OperationException {
        consumers.peek().addItem(this, row);
    }
}
