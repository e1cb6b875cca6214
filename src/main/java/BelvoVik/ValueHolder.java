package BelvoVik;

interface ValueHolder {

	/**
	 * Whether the value is available.
	 */
	boolean isAvailable();

	/**
	 * Check isAvailable first, because this interface defines no result otherwise.
	 */
	Object getValue();
}
