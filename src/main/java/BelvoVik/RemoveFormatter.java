package BelvoVik;

/**
 * Removes characters from a string. format deletes count characters starting at the given index,
 * clamping the start to at least zero and the end to the string length, and getDocumentation
 * returns markup that describes these parameters.
 */
public class RemoveFormatter
  extends AttributeFormatter
  implements Documented
{
  public RemoveFormatter() {}
  
  public String getDocumentation()
  {
    return "<rsb:info title='[rss:attr | remove(integer_index[, integer_count])]' desc='Deletes characters from the attribute value; begins at the zero-based index specified by the first parameter.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='index' desc='The position to begin deleting the characters.' required='true' /><input name='count' desc='The optional number of characters to delete. If not provided all characters starting from the specified index will be deleted.'  /><output desc='The string that represents the attribute value after the specified number of characters has been deleted.'/></rsb:info>";
  }
  
  @Override
  public String format(String input, String[] args)
    throws ServiceException
  {
    if (args.length < 1)
      throw new ServiceException(StringUtil.nameOf(this), "You must set at least one parameter.");
    if (StringUtil.isNullOrEmpty(input))
      return "";
    // An index that is negative or cannot be parsed becomes 0; for example, "-3" starts deleting
    // at the first character.
    int start = Math.max(StringUtil.parseInt(args[0], 0), 0);
    
    // When the index is at or past the end, there is nothing to delete and the input comes back
    // unchanged.
    if (start >= input.length())
      return input;
    // When the count is missing or cannot be parsed, it defaults to the input length, which
    // deletes everything from start onward.
    int count = args.length > 1 ? StringUtil.parseInt(args[1], input.length()) : 
      input.length();
    
    if (count <= 0)
      return input;
    // For "abcdef" with args ["2","3"] the result is "ab" + "f" = "abf". With count 10, Math.min
    // caps the end at 6, which gives "ab".
    return input.substring(0, start) + 
      input.substring(Math.min(input.length(), start + count), input.length());
  }
}
