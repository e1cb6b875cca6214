package BelvoVik;

/**
 * Sizes and precisions the metadata does not state.
 */
public class ColumnSizes {
	/** Decimal places of a number whose precision comes from elsewhere. */
	public static final int defaultPrecision = 2;
	/** A GUID in its hyphenated text form. */
	public static final int identifierLength = 36;
	public static final int statusLength = 255;
	public static final int stateLength = 255;
	/** An entity name. */
	public static final int typeCodeLength = 64;
}
