/*
 * Adapts an Iterator to the Cursor interface: advance steps to the next element and reports
 * whether there was one, and current returns that element.
 */
package BelvoVik;

import java.util.Iterator;

//-------------------------------------------------------------

class IteratorCursor implements Cursor {

	IteratorCursor(Iterator iterator) {
		source = iterator;
	}

	public boolean advance() {
		if (source.hasNext()) {
			node = source.next();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null before the first successful advance; after advance returns false it still holds the
	 * last element.
	 */
	public Object current() {
		return node;
	}

	private Iterator source = null;
	private Object node = null;
}
