/*
 * Formatter that returns the value with its leading white space removed by
 * StringUtils.trimLeading; it takes no parameters.
 */
package BelvoVik;

public class LeftTrimFormatter extends BaseFormatter implements Formatter {

    public String getDescription() {
        StringBuffer info = new StringBuffer();
        info.append("<rsb:info ");
        // The title uses the formatter's class name as the function name.
        info.append("title='[rss:attr | ").append(StringUtils.className(this)).append("()]' ");
        info.append("desc='Trims leading white space from an attribute.'>");
        info.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />");
        info.append("<output desc='The trimmed string.'/>");
        info.append("</rsb:info>");
        return info.toString();
    }

    @Override
    public String format(String value, String[] params) throws OperationException {
        return StringUtils.trimLeading(value);
    }
}
