/*
 * Exercises small script functions and formatters. Most take the input value plus a string array
 * of optional parameters, while the evaluate-only functions take all arguments in one array. The
 * expected errors for contains, dayofweek and remove carry that function's name as their code.
 * Every function's help text must be wrapped as an rsb:info block. A last test requires the
 * deprecated pipe keyword to be refused when its function is built.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class FunctionsTest {
    /**
     * Empty parameter array; some calls pass null instead, and those functions accept both.
     */
    private static final String[] NONE = new String[0];

    @Test
    void capitalize() throws Exception {
        CapitalizeFunction f = new CapitalizeFunction();
        assertEquals("Hello World", f.format("hello World", NONE));
        // Only word-initial letters are raised: a leading digit leaves the word unchanged, and an
        // already capitalised word stays as it is.
        assertEquals("1abc", f.format("1abc", NONE));
        assertEquals("", f.format("", NONE));
    }

    @Test
    void contains() throws Exception {
        ContainsFormatter f = new ContainsFormatter();
        assertEquals("true", f.evaluate("abc", new String[] {"b"}));
        // With three parameters, the second and third are the results for found and not found; "x"
        // is absent from "abc", so "no" comes back.
        assertEquals("no", f.evaluate("abc", new String[] {"x", "yes", "no"}));
        // A missing search parameter is an error, not a false result.
        assertEquals("contains", assertThrows(OperationException.class, () -> f.evaluate("abc", NONE)).getCode());
    }

    @Test
    void dayOfWeek() throws Exception {
        DayOfWeekFunction f = new DayOfWeekFunction();
        assertEquals("0", f.apply("2024-01-01", null));
        // The parameter supplies the date pattern; together the two inputs show numbering from
        // Monday as 0 to Sunday as 6.
        assertEquals("6", f.apply("01/07/2024", new String[] {"MM/dd/yyyy"}));
        assertEquals("dayofweek", assertThrows(OperationException.class, () -> f.apply("someday", null)).getCode());
    }

    @Test
    void isLower() throws Exception {
        IsLowerFormatter f = new IsLowerFormatter();
        assertEquals("true", f.format("abc", null));
        // A digit makes the string not all lowercase; two parameters replace the "true" and
        // "false" results.
        assertEquals("n", f.format("abc1", new String[] {"y", "n"}));
        // An empty string counts as not lowercase.
        assertEquals("false", f.format("", null));
    }

    @Test
    void leftTrim() throws Exception {
        LeftTrimFormatter f = new LeftTrimFormatter();
        // Leading spaces and tabs go, the trailing space stays.
        assertEquals("a b ", f.format(" \ta b ", NONE));
        assertEquals("x", f.format("x", NONE));
        assertEquals("", f.format("", NONE));
    }

    @Test
    void remove() throws Exception {
        RemoveFormatter f = new RemoveFormatter();
        // Parameters are a zero-based start and a count: 3 characters from index 2 of "abcdef"
        // drop "cde", leaving "abf". A lone start removes to the end, and a start past the end
        // returns the input unchanged.
        assertEquals("abf", f.format("abcdef", new String[] {"2", "3"}));
        assertEquals("abcd", f.format("abcdef", new String[] {"4"}));
        assertEquals("abcdef", f.format("abcdef", new String[] {"9"}));
        // This one signals a missing start with ServiceException, not OperationException.
        assertEquals("remove", assertThrows(ServiceException.class, () -> f.format("abc", NONE)).getCode());
    }

    @Test
    void ascii() throws Exception {
        AsciiFunction f = new AsciiFunction();
        // Only the first character's code counts; null or empty input gives "0".
        assertEquals("65", f.evaluate(new String[] {"Abc"}));
        assertEquals("97", f.evaluate(new String[] {"a"}));
        assertEquals("0", f.evaluate(new String[] {null}));
        assertEquals("0", f.evaluate(new String[] {""}));
    }

    @Test
    void left() throws Exception {
        LeftFunction f = new LeftFunction();
        assertEquals("ab", f.evaluate(new String[] {"abc", "2"}));
        // A length beyond the string clamps to the whole string; a negative or missing length is
        // an error.
        assertEquals("abc", f.evaluate(new String[] {"abc", "5"}));
        assertThrows(OperationException.class, () -> f.evaluate(new String[] {"abc", "-1"}));
        assertThrows(OperationException.class, () -> f.evaluate(new String[] {"abc"}));
    }

    @Test
    void patIndex() throws Exception {
        PatIndexFunction f = new PatIndexFunction();
        // The result is the 1-based position of the first match: "%lo%" finds "lo" at position 4
        // of "hello", and "_" stands for one character.
        assertEquals("4", f.evaluate(new String[] {"%lo%", "hello"}));
        assertEquals("1", f.evaluate(new String[] {"h_l%", "hello"}));
        assertEquals("0", f.evaluate(new String[] {"hello", "hello"}));
        assertNull(f.evaluate(new String[] {"", "hello"}));
        assertEquals("1", f.evaluate(new String[] {"%", "hello"}));
        // "." and "(" match literally rather than as regular-expression syntax, so "a.c" is found
        // at position 5, not at 1.
        assertEquals("5", f.evaluate(new String[] {"%a.c%", "abc a.c"}));
        assertEquals("2", f.evaluate(new String[] {"%(x%", "a(x"}));
    }

    @Test
    void getDate() throws Exception {
        long before = System.currentTimeMillis();
        long now = Timestamp.valueOf(new GetDateFunction().evaluate(NONE)).getTime();
        // The result must parse with Timestamp.valueOf and fall between the clock readings taken
        // before and after the call.
        assertTrue(now >= before - 1 && now <= System.currentTimeMillis());
    }

    @Test
    void descriptions() {
        String[] infos = {new AsciiFunction().describe(), new CapitalizeFunction().describe(),
            new ContainsFormatter().describe(), new DayOfWeekFunction().describeFunction(),
            new GetDateFunction().getDocumentation(), new IsLowerFormatter().getDescription(),
            new LeftFunction().describe(), new LeftTrimFormatter().getDescription(),
            new PatIndexFunction().getInfo(), new RemoveFormatter().getDocumentation()};
        for (String info : infos) {
            // The describing method's name differs between classes, but each returns one rsb:info
            // element.
            assertTrue(info.startsWith("<rsb:info title=") && info.endsWith("</rsb:info>"), info);
        }
        // Indexes follow the array order: 4 is GetDate, 2 Contains, 3 DayOfWeek and 7 LeftTrim.
        assertTrue(infos[4].contains("GETDATE()"));
        assertTrue(infos[2].contains("| contains(value") && infos[3].contains("| dayofweek([") && infos[7].contains("| lefttrim()"));
    }

    @Test
    void pipeKeywordIsRefused() {
        // The refusal comes from the constructor itself, before anything is evaluated.
        ScriptParseException e = assertThrows(ScriptParseException.class, () -> new DeprecatedPipeFunction(new ScriptNode()));
        assertEquals("deprecated", e.getCode());
        assertTrue(e.getMessage().startsWith("The rsb:pipe keyword has been deprecated."));
    }
}
