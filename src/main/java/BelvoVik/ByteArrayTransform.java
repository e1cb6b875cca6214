/*
 * Transform built on BaseTransform that takes its engine from DefaultEngine and lets constructors
 * feed initial bytes through update.
 */
package BelvoVik;

class ByteArrayTransform extends BaseTransform {
	
	ByteArrayTransform() {
	}

	ByteArrayTransform(byte[] data, int offset, int count) {
		this();
		update(data, offset, count);
	}

	ByteArrayTransform(byte[] data) {
		this(data, 0, data.length);
	}

	ByteArrayTransform(int size) {
		this(new byte[size]);
	}
	
	@Override
	protected Engine createEngine() {
		return new DefaultEngine();
	}
}
