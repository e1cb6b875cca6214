package BelvoVik;

/**
 * The name under which some callers reach ExceptionFactory.
 */
public class FunctionErrors extends ExceptionFactory
{
}
