package BelvoVik;

/**
 * A SQL function on strings; the same as SqlFunction.
 */
public abstract class StringFunction extends SqlFunction {
}
