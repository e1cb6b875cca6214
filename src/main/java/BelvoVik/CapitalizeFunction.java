/*
 * Returns the attribute value with its first character uppercased when it is a letter, e.g.
 * "hello" gives "Hello" and "1abc" is unchanged. A null or empty value gives "".
 */
package BelvoVik;

public class CapitalizeFunction extends AttributeFormatter implements Describable
{
public String describe()
{
    return   "<rsb:info title='[rss:attr | capitalize()]'" +
             " desc='Returns the original attribute value with only its first character capitalized.'>"+
             "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
             "<output desc='The attribute value with its first letter capitalized.'/>" +
             "</rsb:info>";
}

@Override
public String format(String value, String[] args) throws OperationException
{
    if (!StringUtils.isNullOrEmpty(value))
    {
        char ch = value.charAt(0);
        // Only the first character can change; the rest is appended exactly as given.
        if (Character.isLetter(ch))  ch = Character.toUpperCase(ch);
        return ch + value.substring(1);
    }
    else
        return "";
}
}
