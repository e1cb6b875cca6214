package BelvoVik;

/** Base names under which a source names computed columns (EXPR1, EXPR2 ...). */
class PrefixUtil {
    public static boolean isPrefix(String baseName) {
        return baseName.equals("EXPR");
    }
}
