package BelvoVik;

/**
 * Another name of StringUtils.
 */
public class StringUtil extends StringUtils
{
}
