package BelvoVik;

/**
 * The type of an operation.
 */
public interface BaseOperation {
}
