package BelvoVik;

/**
 * SQL dialect used for queries against the cache.
 */
class CacheSqlDialect extends BaseSqlDialect
{
  /// <summary>
  /// String used as an empty string literal.
  /// </summary>
  @Override
  public String getEmptyString()
  {
    return "";
  }

  /// <summary>
  /// Gets the varchar type of the given width.
  /// </summary>
  @Override
  public String getVarcharType(int width)
  {
    // Example: width 255 gives varchar(255).
    return "varchar(" + width + ")";
  }

  /// <summary>
  /// Gets the format text for quoting column names and column aliases. "%s" must be contained in the quoted string.
  /// </summary>
  @Override
  public String getQuoteFormat()
  {
    // Example: column Name is quoted as "Name".
    return "\"%s\"";
  }

  /// <summary>
  /// Formats the given name using this dialect's identifier options.
  /// </summary>
  @Override
  public String formatLiteral(String name, String quoteFormat)
      throws Exception
  {
    return IdentifierFormatter.format(name, quoteFormat, getIdentifierOptions());
  }

  /**
   * Returns a new CacheSqlDialect rather than this one.
   */
  @Override
  protected SqlDialect createInstance() {
    return  new CacheSqlDialect();
  }

}
