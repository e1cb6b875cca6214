package BelvoVik;

/**
 * Named values of one result.
 */
public interface ResultSource {
    String getValue(String name);
}
