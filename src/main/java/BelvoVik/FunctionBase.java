package BelvoVik;

/**
 * Another name of SqlFunction.
 */
public abstract class FunctionBase extends SqlFunction {
}
