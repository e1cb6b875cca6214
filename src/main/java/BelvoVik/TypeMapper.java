package BelvoVik;

import java.sql.Types;

/** Maps the type names of a result's schema (string, int, datetime ...) to java.sql.Types. */
class TypeMapper {
    public static TypeDescriptor map(String typeName, long timeout, int size, byte precision, byte scale, boolean nullable)
            throws OperationException {
        TypeDescriptor t = new TypeDescriptor();
        t.subType = typeName;
        t.scale = scale;
        t.precision = precision;
        switch (typeName == null ? "" : typeName.toLowerCase()) {
            case "string": case "varchar": t.type = Types.VARCHAR; t.precision = size; break;
            case "int": case "integer": t.type = Types.INTEGER; break;
            case "long": case "bigint": t.type = Types.BIGINT; break;
            case "decimal": t.type = Types.DECIMAL; break;
            case "double": case "float": t.type = Types.DOUBLE; break;
            case "bool": case "boolean": t.type = Types.BOOLEAN; break;
            case "datetime": case "timestamp": t.type = Types.TIMESTAMP; break;
            default: throw new OperationException("DataException", "Unknown column type: " + typeName);
        }
        return t;
    }
}
