/*
 * Rejects the rsb:pipe keyword at both stages. Building the statement always throws a parse error,
 * and executing one always throws an OperationException; both messages point to rsb:call.
 */
package BelvoVik;

public class DeprecatedPipeFunction extends ScriptElement implements ScriptStatement, RowConsumer {
    public DeprecatedPipeFunction(ScriptNode node) throws ScriptParseException {
        throw new ScriptParseException("deprecated","The rsb:pipe keyword has been deprecated. Please change the script to use rsb:call.", location);
    }

    @Override
    public void execute(FeedContext context) throws OperationException {
        throw new OperationException("deprecated","The rsb:pipe keyword has been deprecated. Please change the script to use rsb:call.");
    }

}
