package BelvoVik;

/**
 * Gives the rsb:info description of a function.
 */
public interface FunctionInfo {
    String getInfo();
}
