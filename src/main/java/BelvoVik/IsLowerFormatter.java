/*
 * Formatter that returns its first parameter (default "true") when every character of the value is
 * lowercase, and its second parameter (default "false") otherwise.
 */
package BelvoVik;

public class IsLowerFormatter extends BaseFormatter implements Formatter {

    /**
     * Help text shown for the islower formatter and its two optional parameters.
     */
    public String getDescription() {
        StringBuffer info = new StringBuffer();
        info.append("<rsb:info ");
        info.append("title='[rss:attr | islower([iflower][, ifnotlower])]'");
        info.append(" desc='Returns true (or iflower) if all letters in the attribute value are lowercase and there is at least ");
        info.append("one character that is a letter, false (or ifnotlower) otherwise.'>");
        info.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />");
        info.append("<input name='iflower' desc='The optional value returned if the attribute value is lowercase.' default= 'true' />");
        info.append("<input name='ifnotlower' desc='The optional value returned if the attribute value is not lowercase.' default= 'false' />");
        info.append("<output desc='The string true/false or iflower/ifnotlower as described.'/>");
        info.append("</rsb:info>");
        return info.toString();
    }

    @Override
    public String format(String value, String[] params) throws OperationException {
    	
        String ifLower  = "true";
        String ifNotLower = "false";
        
        // Missing or null params keep the defaults, and extra parameters are ignored.
        if (null != params && 0 < params.length) {
        	ifLower = params[0];
        }
        
        if (null != params && 1 < params.length) {
        	ifNotLower = params[1];
        }
        
        // An empty or null value never counts as lowercase.
        if (StringUtils.isEmpty(value)) {
        	return ifNotLower;
        }
        
        // The check covers every character, not just letters, so "abc1" or "a b" returns
        // ifNotLower while "abc" returns ifLower.
        for (int i=0; i<value.length(); ++i) {
			if (!Character.isLowerCase(value.charAt(i))) {
				return ifNotLower;
			}
        }
        
        return ifLower;
    }
}
