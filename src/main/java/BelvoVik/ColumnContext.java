package BelvoVik;

/** A named statement or table whose columns are listed; a SubContext names its parent. */
class ColumnContext {
    public String name;
    public String baseName;
    public ColumnContext parent;

    /** Appends the column in bracket form, comma-separated from what is already there. */
    public static void appendColumn(StringBuilder list, String column, int backDate, boolean includeDeleted) {
        if (list.length() > 0) list.append(",");
        list.append(CacheDatabase.quoteColumn(column));
    }
}
