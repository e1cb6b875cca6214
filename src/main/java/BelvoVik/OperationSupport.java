package BelvoVik;

/**
 * The support an operation is given.
 */
public interface OperationSupport {
}
