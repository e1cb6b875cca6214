package BelvoVik;

/**
 * Another name of Formatter.
 */
public interface ValueFormatter extends Formatter {
}
