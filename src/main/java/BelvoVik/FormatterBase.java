package BelvoVik;

/**
 * Another name of BaseFormatter.
 */
public abstract class FormatterBase extends BaseFormatter {
}
