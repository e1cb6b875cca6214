package BelvoVik;

/**
 * Another name of StringUtils.
 */
public class TextUtils extends StringUtils
{
}
