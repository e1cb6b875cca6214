package BelvoVik;

/**
 * Quotes a name in a dialect's quote format, doubling the quote characters it contains.
 */
class IdentifierFormatter {
    private final String quoteFormat;
    private final String options;

    IdentifierFormatter(String quoteFormat, String options) {
        this.quoteFormat = quoteFormat;
        this.options = options;
    }

    public String quote(String name) {
        return format(name, quoteFormat, options);
    }

    /** Example: the name a"b in the format "%s" (in double quotes) with options " gives "a""b". */
    public static String format(String name, String quoteFormat, String options) {
        for (char c : options.toCharArray())
            name = name.replace(String.valueOf(c), c + "" + c);
        return String.format(quoteFormat, name);
    }
}
