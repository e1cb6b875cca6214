/*
 * Implements the LEFT string function, which returns the first count characters of its first
 * argument.
 */
package BelvoVik;

public class LeftFunction extends StringFunction {
    public String describe() {
        return "<rsb:info title='LEFT ( character_expression , integer_expression )' desc='Returns the specified number of characters counting from the left of the specified string.'>" +
                "<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />" +
                "<input name='character_expression' desc='The character expression.' required='true' />" +
                "<input name='integer_expression' desc='The positive integer that specifies how many characters will be returned counting from the left of character_expression.' required='true' />" +
                "<output desc='The substring.'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate(String[] args)
            throws OperationException {
        // Exactly two arguments are required, and a null string yields null before the count is
        // checked.
        if (args.length != 2)
            throw FunctionErrors.create("left", "Two parameters are required.", new Object[0]);
        if (args[0] == null)
            return null;

        String str = args[0];
        // The -1 remains when the count fails to parse, so non-numeric text such as "abc" raises
        // the positive-number error below.
        int count = -1;

        try {
            count = Integer.parseInt(args[1]);
        } catch (Exception ignore) {
            // ignore
        }

        if (count < 0)
            throw FunctionErrors.create("left", "The count value requires a positive number.", new Object[0]);

        // Counts past the end are clipped: LEFT("hello", 3) gives "hel", LEFT("hello", 10) gives
        // "hello", and a count of 0 gives an empty string.
        return str.substring(0, Math.min(str.length(), count));
    }
}
