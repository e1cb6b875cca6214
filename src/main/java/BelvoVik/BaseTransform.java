package BelvoVik;

/**
 * Absorbs bytes into the engine that a subclass creates and gives its digest.
 */
abstract class BaseTransform implements Digest {
    private final Engine engine = createEngine();

    protected abstract Engine createEngine();

    public void update(byte[] input, int inOff, int length) {
        engine.update(input, inOff, length);
    }

    public long getByteCount() {
        return engine.getByteCount();
    }

    public byte[] digest() {
        return engine.digest();
    }
}
