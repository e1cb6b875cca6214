package BelvoVik;

/**
 * Another name of BaseFormatter.
 */
public abstract class AttributeFormatter extends BaseFormatter {
}
