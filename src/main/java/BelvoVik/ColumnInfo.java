package BelvoVik;

/** Description of one column: java.sql.Types code, size or precision, and flags. */
class ColumnInfo {
    public String name;
    public int type;
    public int precision;
    public String subType;
    public int scale;
    public boolean nullable = true;
    public boolean readOnly;
    public boolean key;

    public String getName() {
        return name;
    }

    public boolean isKey() {
        return key;
    }
}
