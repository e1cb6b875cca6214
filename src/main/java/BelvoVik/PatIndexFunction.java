/*
 * Implements a PATINDEX-style function. It turns a SQL-like pattern, whose % wildcard may appear
 * only at the start or the end, into a regular expression, finds the first match in the
 * expression, and returns its 1-based position as text, or "0" when nothing matches. getInfo
 * supplies the function's descriptive metadata.
 */
package BelvoVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction extends FunctionBase implements FunctionInfo {
	public String getInfo() {
		return "<rsb:info title='PATINDEX(pattern, expression)' desc='Returns the starting position of the first occurrence of the pattern in the expression. Returns 0 if the pattern is not found.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='pattern' desc='The character expression that contains the sequence to be found. The wild-card character % can be used only at the start or end of the expression.' req='true'/><input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/><output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/></rsb:info>";
	}
	
    @Override
    public String evaluate(final String[] parms) throws ServiceException {
    	// A null or empty pattern skips the search and returns null rather than "0".
    	if (!((parms[0] == null) || (parms[0].length() <= 0))) {
    		String pattern = parms[0];
    		
    		boolean beginsWith = pattern.startsWith("%");
    		boolean endsWith = pattern.endsWith("%");
    		
    		String regex = "";
    		
    		// "%abc%" becomes unanchored abc, "%abc" becomes abc$ so the match must end the text,
    		// and "abc%" becomes ^abc. A pattern without % at either end returns "0" without
    		// searching. "%" or "%%" leaves an empty regex, which matches at position 1.
    		if (beginsWith && endsWith) {
    			regex = pattern.substring(1, Math.max(1, pattern.length() - 1));
    		} else if (beginsWith && !endsWith) {
    			regex = pattern.substring(1) + "$";
    		} else if (!beginsWith && endsWith) {
    			regex = "^" + pattern.substring(0, pattern.length() - 1);
    		} else {
    			return "0";
    		}
    		
    		// Convert underscores to wildcards
    		StringBuffer sb = new StringBuffer();
    		char currentChar;
    		
    		for (int x = 0 ; x < regex.length() ; x++) {
    			currentChar = regex.charAt(x);
    			
    			// Each underscore matches exactly one character. Other characters are matched
    			// literally, apart from the ^ or $ anchor added above.
    			if (currentChar == '_') {
    				sb.append(".");
    			} else if ((x == 0 && !beginsWith) || (x == regex.length() - 1 && !endsWith)) {
    				sb.append(currentChar);
    			} else {
    				// Quoting each character on its own makes regex symbols such as . or *, and
    				// any % in the middle, match literally.
    				sb.append(Pattern.quote(String.valueOf(currentChar)));
    			}
    		}
    		    		
    		Pattern p = Pattern.compile(sb.toString());
    		
    		Matcher m = p.matcher(parms[1]);
    		
    		if (m.find()) {
    			// For example, "%b_d%" against "abcd" compiles to \Qb\E.\Qd\E, which matches at
    			// index 1, so "2" is returned.
    			return "" + (m.start() + 1);
    		} else {
    			return "0";
    		}
    	}
    	
        return null;
    }
    
}
