/*
 * Parses a date string, optionally with a caller-given format, and returns its weekday as a
 * decimal string. It lowers the parser's weekday number by one and wraps a negative result to 6.
 */
package BelvoVik;

/**
 * Returns the day of the week of a date, Monday being 0 and Sunday 6.
 */
public class DayOfWeekFunction extends FormatterBase implements ValueFormatter {
    public String describeFunction() {
        return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([inputformat])]' desc='Returns the day of the week as an integer where Monday is 0 and Sunday is 6.'>" +
            "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
            "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
            "<output desc='The day of the week as an integer.' />" +
            "</rsb:info>";
    }

    @Override
    public String apply(String value, String[] args) throws OperationException {
        try {

            // With no arguments the format stays null, which the describeFunction text documents
            // as autodetection; arguments after the first are ignored.
            String format = null;
            if (args != null && args.length > 0) {
                format = args[0];
            }
            int day = StringUtil.parseDate(value, DateValue.current(), format).dayOfWeek() - 1;

            // Example: a dayOfWeek of 0 gives -1 here and is mapped to 6, while 2 gives 1.
            if (day < 0) {
                day = 6;
            }
            return StringUtil.formatInt(day);
        } catch (Exception e) {
            throw new OperationException(StringUtil.nameOf(this), StringUtil.errorMessage(e));
        }
    }
}
