package BelvoVik;

/**
 * Steps through elements one at a time.
 */
interface Cursor {
	boolean advance();

	Object current();
}
