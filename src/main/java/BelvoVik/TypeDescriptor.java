package BelvoVik;

/** A mapped column type: java.sql.Types code, precision (the size for text), the source type name. */
class TypeDescriptor {
    public int type;
    public long precision;
    public String subType;
    public int scale;
}
