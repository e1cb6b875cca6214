/*
 * Tests whether an attribute value contains a search string, returning configurable text for each
 * outcome; describe yields the info markup listing its inputs and defaults.
 */
package BelvoVik;

public class ContainsFormatter extends BaseFormatter implements Formatter {
    
    public String describe() {
        return new StringBuilder()
            .append("<rsb:info title='[rss:attr | ").append(StringUtils.nameOf(this)).append("(value[, ifcontains][, ifnotcontains])]' desc='Returns true (or ifcontains) if the attribute value contains the parameter value, false (or ifnotcontains) otherwise.'>")
            .append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
            .append("<input name='value' desc='The string to find from the attribute value.' required='true' />")
            .append("<input name='ifcontains'    desc='The optional value returned if the attribute value contains the parameter value.' default='true'  />")
            .append("<input name='ifnotcontains' desc='The optional value returned if the attribute value does not contain the parameter value.' default='false' />")
            .append("<output desc='The string true/false or ifcontains/ifnotcontains as described.'/>")
            .append("</rsb:info>")
            .toString();
    }

    @Override
    public String evaluate(String s, String[] params) throws OperationException {
        String ifContains = "true";
        String ifNotContains = "false";

        if (params.length < 1) {
            throw new OperationException(StringUtils.nameOf(this), "You must set at least one parameter.");
        }
        
        if (params.length > 1) {
            ifContains = params[1];
        }
        if (params.length > 2) {
            ifNotContains = params[2];
        }

        return (s.indexOf(params[0]) >= 0 ? ifContains : ifNotContains);
    }
}
