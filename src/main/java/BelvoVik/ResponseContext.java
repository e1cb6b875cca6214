package BelvoVik;

import java.io.OutputStream;

/**
 * The call a response is written for: its input row and the stream the response goes to.
 */
public class ResponseContext {
    public OutputStream output;
    private final ResultRow input;

    public ResponseContext(ResultRow input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public ResultRow getInput() {
        return input;
    }
}
