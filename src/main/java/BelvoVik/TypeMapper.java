package BelvoVik;

import java.sql.Types;

/** Maps the type names of a result's schema (the CRM's string, int, long, decimal, double, bool, datetime) to java.sql.Types. */
class TypeMapper {
    public static TypeDescriptor map(String typeName, long timeout, int size, byte precision, byte scale, boolean nullable)
            throws OperationException {
        TypeDescriptor t = new TypeDescriptor();
        t.subType = typeName;
        t.scale = scale;
        t.precision = precision;
        switch (typeName == null ? "" : typeName.toLowerCase()) {
            case "string": t.type = Types.VARCHAR; t.precision = size; break;
            case "int": t.type = Types.INTEGER; break;
            case "long": t.type = Types.BIGINT; break;
            // Without a numeric precision the column size is the precision.
            case "decimal": t.type = Types.DECIMAL; t.precision = precision == 0 ? size : precision; break;
            case "double": t.type = Types.DOUBLE; break;
            case "bool": t.type = Types.BOOLEAN; break;
            case "datetime": t.type = Types.TIMESTAMP; break;
            default: throw new OperationException("DataException", "Unknown column type: " + typeName);
        }
        return t;
    }
}
