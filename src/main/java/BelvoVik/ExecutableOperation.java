package BelvoVik;

/**
 * Marks an operation that the start runs by name.
 */
public interface ExecutableOperation {
}
